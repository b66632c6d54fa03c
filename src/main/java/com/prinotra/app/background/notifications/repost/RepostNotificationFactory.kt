/*
 * Turns a captured notification into a repost that the app posts itself. Tapping the repost opens
 * MainActivity filtered to the notification's key and device. Dismissing it sends a broadcast to
 * the status sync receiver. Each original action is rerouted through the display-only receiver,
 * which gets the original PendingIntent and the repost's tag and id. All PendingIntents take
 * request codes from one base derived from the origin tag and id.
 */
package com.prinotra.app.background.notifications.repost

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.prinotra.app.MainActivity
import com.prinotra.app.R
import com.prinotra.app.background.receivers.DisplayOnlyNotificationActionReceiver
import com.prinotra.app.background.receivers.StatusNotificationSyncReceiver
import com.prinotra.app.data.notifications.capture.NotificationEvent

/**
 * Builds the copy of a notification that the app posts on its own repost channel. The original
 * actions go through [DisplayOnlyNotificationActionReceiver], dismissing the copy re-syncs the status
 * notification, and tapping it opens the feed filtered to this notification.
 */
object RepostNotificationFactory {
    fun build(
        context: Context,
        channelId: String,
        priority: Int,
        title: String,
        text: String,
        sbnKey: String,
        notification: NotificationEvent,
        actions: List<Pair<String, PendingIntent?>>,
        originTag: String,
        originId: Int,
        originColor: Int,
    ): Notification {
        // Gives each origin its own request codes. For example, tag "a" (hashCode 97) and id 5
        // give 31*97+5 = 3012. The content and delete intents use 3012, and actions use 3013, 3014
        // and so on. Overflow wraps in Int arithmetic.
        val requestBase = 31 * originTag.hashCode() + originId
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward with the new filter extras instead
            // of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("extra_feed_filter_notification_key", notification.key)
            putExtra("extra_feed_filter_device_id", notification.deviceId)
        }
        val deleteIntent = Intent(context, StatusNotificationSyncReceiver::class.java)
            .setAction(StatusNotificationSyncReceiver.ACTION_REPOST_DISMISSED)
        // Falls back to the app icon when the notification has no large icon of its own.
        val largeIconBytes = notification.largeIcon ?: notification.appIcon
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_app_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(priority)
            .setColor(originColor)
            .setAutoCancel(true)
            .setCategory(notification.category)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    requestBase,
                    contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setDeleteIntent(
                PendingIntent.getBroadcast(
                    context,
                    requestBase,
                    deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        // Bytes that BitmapFactory cannot decode yield null, and the repost simply has no large
        // icon.
        largeIconBytes?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let(builder::setLargeIcon)
        }
        val bigPicture = notification.bigPicture?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
        // A decodable big picture shows with the text as its summary. Otherwise the expanded view
        // shows the full text.
        if (bigPicture != null) {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(text))
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        }
        // Index 0 gets requestBase + 1, so no action shares a request code with the content or
        // delete intent.
        actions.forEachIndexed { index, (label, originalIntent) ->
            val actionIntent = Intent(context, DisplayOnlyNotificationActionReceiver::class.java).apply {
                action = DisplayOnlyNotificationActionReceiver.ACTION_DISPLAY_ONLY
                putExtra(DisplayOnlyNotificationActionReceiver.EXTRA_SOURCE_NOTIFICATION_KEY, sbnKey)
                putExtra(DisplayOnlyNotificationActionReceiver.EXTRA_ACTION_LABEL, label)
                // The original action's PendingIntent, which may be null, travels as an extra for
                // the receiver to handle.
                putExtra(DisplayOnlyNotificationActionReceiver.EXTRA_FORWARDED_PENDING_INTENT, originalIntent)
                putExtra(DisplayOnlyNotificationActionReceiver.EXTRA_REPOST_NOTIFICATION_TAG, originTag)
                putExtra(DisplayOnlyNotificationActionReceiver.EXTRA_REPOST_NOTIFICATION_ID, originId)
            }
            // Icon 0 adds the action with a label only.
            builder.addAction(
                0,
                label,
                PendingIntent.getBroadcast(
                    context,
                    requestBase + index + 1,
                    actionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        return builder.build()
    }
}
