package com.prinotra.app.ui.components.layout

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.prinotra.app.preferences.AnalyticsPreferenceProvider

/**
 * Holds everything the main host needs and passes it unchanged to MainHostBody, so the
 * MutableState fields are shared with the caller rather than copied; writes made below are seen by
 * whoever created them.
 */
internal class MainHostContent(
    private val context: Context,
    private val requestedFeedSeedToken: Int,
    private val requestedBackupRestoreToken: Int,
    private val resolveText: (String, String) -> String,
    private val developersModeEnabled: MutableState<Boolean>,
    private val showAnalyticsConsentDialog: MutableState<Boolean>,
    private val analyticsPrefs: AnalyticsPreferenceProvider,
    private val requestedBackupRestoreUri: Uri?,
    private val requestedFeedSeedNotificationKey: String?,
    private val requestedFeedSeedDeviceId: String?,
    private val themeKey: MutableState<String>
) {
    /**
     * Draws nothing of its own beyond the background surface; all screen content comes from
     * MainHostBody.
     */
    @Composable
    fun Content() {
        // Full-screen surface in the theme's background color hosting the main content.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // Every constructor value is forwarded one to one; a new parameter added here must
            // also be added to MainHostBody or it never reaches the body.
            MainHostBody(
                context = context,
                requestedFeedSeedToken = requestedFeedSeedToken,
                requestedBackupRestoreToken = requestedBackupRestoreToken,
                resolveText = resolveText,
                developersModeEnabled = developersModeEnabled,
                showAnalyticsConsentDialog = showAnalyticsConsentDialog,
                analyticsPrefs = analyticsPrefs,
                requestedBackupRestoreUri = requestedBackupRestoreUri,
                requestedFeedSeedNotificationKey = requestedFeedSeedNotificationKey,
                requestedFeedSeedDeviceId = requestedFeedSeedDeviceId,
                themeKey = themeKey
            )
        }
    }
}
