/*
 * Reports a notification's importance on the old priority scale on any API level. On R and later,
 * the notification must have a channel and the NotificationManager must find that channel for the
 * given package. In that case the channel's importance is translated by
 * importanceToLegacyPriority. Otherwise the deprecated per-notification priority field is
 * returned. The StatusBarNotification overload only forwards its notification and package name.
 */
package com.prinotra.app.data.notifications.shared

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.annotation.RequiresApi

@Suppress("DEPRECATION")
internal fun StatusBarNotification.legacyPriority(context: Context): Int {
    return notification.legacyPriority(context, packageName)
}

@Suppress("DEPRECATION")
internal fun Notification.legacyPriority(
    context: Context,
    packageName: String
): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channelId = channelId
        if (channelId != null) {
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            if (notificationManager != null) {
                // On O through Q the channel lookup is skipped, so the code falls through to the
                // deprecated priority. The package-taking getNotificationChannel overload is only
                // called on R and later.
                val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    channelImportance(notificationManager, packageName, channelId)
                } else {
                    null
                }
                if (importance != null) {
                    return importanceToLegacyPriority(importance)
                }
            }
        }
    }

    return deprecatedPriority(this)
}

@RequiresApi(Build.VERSION_CODES.R)
private fun channelImportance(
    notificationManager: NotificationManager,
    packageName: String,
    channelId: String
): Int? {
    return notificationManager.getNotificationChannel(packageName, channelId)?.importance
}

@Suppress("DEPRECATION")
private fun deprecatedPriority(notification: Notification): Int {
    return notification.priority
}

// Maps a channel importance onto the pre-O notification priority scale.
private fun importanceToLegacyPriority(importance: Int): Int {
    return when (importance) {
        NotificationManager.IMPORTANCE_MAX -> Notification.PRIORITY_MAX
        NotificationManager.IMPORTANCE_HIGH -> Notification.PRIORITY_HIGH
        NotificationManager.IMPORTANCE_DEFAULT -> Notification.PRIORITY_DEFAULT
        NotificationManager.IMPORTANCE_LOW -> Notification.PRIORITY_LOW
        // A blocked channel (IMPORTANCE_NONE) collapses onto PRIORITY_MIN. Any unlisted value,
        // such as IMPORTANCE_UNSPECIFIED, lands on PRIORITY_DEFAULT.
        NotificationManager.IMPORTANCE_MIN,
        NotificationManager.IMPORTANCE_NONE -> Notification.PRIORITY_MIN

        else -> Notification.PRIORITY_DEFAULT
    }
}
