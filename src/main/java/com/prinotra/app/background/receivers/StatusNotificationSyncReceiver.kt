/*
 * Resyncs the status notification's visibility when a repost-dismissed broadcast arrives; any
 * other action, or a null context or intent, does nothing.
 */
package com.prinotra.app.background.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prinotra.app.background.notifications.status.StatusNotificationManager

class StatusNotificationSyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        if (intent.action != ACTION_REPOST_DISMISSED) return
        StatusNotificationManager.syncVisibilityAfterRepostActivity(context)
    }

    companion object {
        const val ACTION_REPOST_DISMISSED = "com.prinotra.app.action.REPOST_DISMISSED"
    }
}
