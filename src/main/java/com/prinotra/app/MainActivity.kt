/*
 * MainActivity hosts the Compose UI and turns incoming intents into state that MainHost reads: a
 * feed-filter request (notification key plus optional device id) and a backup-restore URI. Each
 * request also bumps a counter, so the host gets a new value even when the same key or URI arrives
 * twice. Intents are read both on first creation and in onNewIntent. The activity also asks for
 * notification permission on Android 13+, counts UI launches, and consumes hover, scroll and mouse
 * generic motion events.
 */
package com.prinotra.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.InputDevice
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.prinotra.app.background.notifications.status.StatusNotificationManager
import com.prinotra.app.navigation.BackupRestoreOpenIntent
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.ui.components.layout.MainHost
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    /**
     * These fields are Compose state, so assigning them recomposes the MainHost content set in
     * onCreate.
     */
    private var requestedFeedSeedNotificationKey by mutableStateOf<String?>(null)
    private var requestedFeedSeedDeviceId by mutableStateOf<String?>(null)
    /**
     * Goes up by one for each accepted feed-filter intent. A repeated identical key still changes
     * this value, for example 0 to 1.
     */
    private var requestedFeedSeedToken by mutableIntStateOf(0)
    private var requestedBackupRestoreUri by mutableStateOf<Uri?>(null)
    private var requestedBackupRestoreToken by mutableIntStateOf(0)

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. A denial does nothing.
     */
    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                StatusNotificationManager.refreshStateNotification(this)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the first composition already sees any request carried by the
        // launch intent.
        consumeFeedFilterSeedIntent(intent)
        consumeBackupRestoreIntent(intent)

        // A null bundle means a fresh start rather than a recreation, such as after a rotation, so
        // each launch is counted once.
        if (savedInstanceState == null) {
            AnalyticsPreferenceProvider(this).recordUiLaunch()
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            MainHost(
                requestedFeedSeedNotificationKey = requestedFeedSeedNotificationKey,
                requestedFeedSeedDeviceId = requestedFeedSeedDeviceId,
                requestedFeedSeedToken = requestedFeedSeedToken,
                requestedBackupRestoreUri = requestedBackupRestoreUri,
                requestedBackupRestoreToken = requestedBackupRestoreToken,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls return this one and not the launch
        // intent.
        setIntent(intent)
        consumeFeedFilterSeedIntent(intent)
        consumeBackupRestoreIntent(intent)
    }

    // Swallow hover, scroll and mouse generic motion events
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // Returning true marks the event as handled, so it is never passed on to the view
        // hierarchy.
        if (ev.action == MotionEvent.ACTION_SCROLL) {
            return true
        }
        if (ev.action == MotionEvent.ACTION_HOVER_MOVE) {
            return true
        }
        if (ev.action == MotionEvent.ACTION_HOVER_EXIT) {
            return true
        }
        if (ev.action == MotionEvent.ACTION_HOVER_ENTER) {
            return true
        }
        // Catches any other mouse-sourced generic event that the action checks above did not
        // match.
        if (ev.isFromSource(InputDevice.SOURCE_MOUSE)) {
            return true
        }
        return super.dispatchGenericMotionEvent(ev)
    }

    private fun consumeFeedFilterSeedIntent(sourceIntent: Intent?) {
        val notificationKey = sourceIntent
            ?.getStringExtra("extra_feed_filter_notification_key")
            ?.trim()
        val deviceId = sourceIntent
            ?.getStringExtra("extra_feed_filter_device_id")
            ?.trim()
        // A missing or whitespace-only key leaves all state unchanged. The device id alone never
        // triggers a request.
        if (notificationKey.isNullOrBlank()) {
            return
        }
        requestedFeedSeedNotificationKey = notificationKey
        // Example: key "  abc " and device id " " give key "abc", device id null, and the token
        // going from 0 to 1.
        requestedFeedSeedDeviceId = deviceId.takeUnless { it.isNullOrBlank() }
        requestedFeedSeedToken += 1
    }

    private fun consumeBackupRestoreIntent(sourceIntent: Intent?) {
        // When no URI can be extracted, the method returns early and the previous URI and token
        // stay as they were.
        val uri = BackupRestoreOpenIntent.extractUri(sourceIntent) ?: return
        requestedBackupRestoreUri = uri
        requestedBackupRestoreToken += 1
    }
}
