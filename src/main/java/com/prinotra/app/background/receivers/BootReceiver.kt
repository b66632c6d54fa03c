/*
 * Handles the boot-completed broadcast by recreating the notification channels and then refreshing
 * the status notification. Channels are created before the refresh runs.
 */
package com.prinotra.app.background.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.prinotra.app.background.notifications.NotificationChannelManager
import com.prinotra.app.background.notifications.status.StatusNotificationManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null context, is ignored.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED && context != null) {
            Log.d("BootReceiver", "Device boot completed")
            // Recreate notification channels
            NotificationChannelManager.createNotificationChannels(context)
            
            // Refresh state notification after boot
            try {
                StatusNotificationManager.refreshStateNotification(context)
                Log.d("BootReceiver", "State notification refreshed on boot")
            } catch (e: Exception) {
                Log.e("BootReceiver", "Failed to refresh state notification", e)
            }
        }
    }
}
