package com.prinotra.app.navigation

import android.content.Intent
import android.net.Uri

/**
 * Reads the backup file that another app asks this one to open (the manifest's VIEW filters for
 * the backup MIME type and file extension).
 */
object BackupRestoreOpenIntent {
    /** The file's Uri for a VIEW intent that carries one; null for any other intent. */
    fun extractUri(intent: Intent?): Uri? {
        // A null intent also returns null, since its null action never equals ACTION_VIEW.
        if (intent?.action != Intent.ACTION_VIEW) return null
        // Can still be null when a VIEW intent carries no data.
        return intent.data
    }
}
