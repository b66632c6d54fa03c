package com.prinotra.app.background.listeners.notificationfeed

import android.content.Context
import android.content.Intent
import android.provider.Settings

object NotificationFeedAccess {
    /**
     * Opens the system notification listener settings where a user can enable the listener service
     *
     */
    fun openNotificationListenerSettings(context: Context) {
        // Launched with FLAG_ACTIVITY_NEW_TASK so a non-activity context, such as a service or the
        // application, can start it.
        val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * This method will return whether NotificationFeedService is enabled or not
     *
     */
    fun isNotificationListenerEnabled(
        context: Context,
    ): Boolean {
        val enabledListeners = Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners"
        ) ?: return false
        // The setting is a colon-separated list of component names; trailing empty entries from a
        // final colon are dropped.
        val enabledListenersList = enabledListeners.split(":".toRegex()).dropLastWhile { it.isEmpty() }

        val targetListener =
            context.packageName + "/com.prinotra.app.background.listeners.notificationfeed.NotificationFeedService"

        // Matched with contains rather than equality, so an entry that holds this package/class
        // string anywhere counts as enabled.
        return enabledListenersList.any { enabledListener ->
            enabledListener.contains(targetListener)
        }
    }
}
