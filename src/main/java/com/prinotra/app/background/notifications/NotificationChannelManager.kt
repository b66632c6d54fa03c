/*
 * Registers the app's notification channels on API 26 and later: one for the listener's foreground
 * notification, one for status summaries, and five repost channels that map one-to-one onto
 * RepostNotificationPriority values. Display text comes from an optional resolver that takes a key
 * and an English fallback, and the fallback is used when no resolver is given. Before the create
 * calls, any existing status or repost channel whose importance differs from the expected level is
 * deleted. repostChannelIdFor and repostCompatPriorityFor give callers the channel and the compat
 * priority to use for a chosen repost priority.
 */
package com.prinotra.app.background.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.prinotra.app.preferences.RepostNotificationPriority

object NotificationChannelManager {

    const val LISTENER_FOREGROUND_CHANNEL_ID = "noti_clean_foreground"
    const val APP_STATUS_CHANNEL_ID = "noti_clean_status"
    const val APP_REPOST_DEFAULT_CHANNEL_ID = "noti_clean_repost_default"
    const val APP_REPOST_MAX_CHANNEL_ID = "noti_clean_repost_max"
    const val APP_REPOST_HIGH_CHANNEL_ID = "noti_clean_repost_high"
    const val APP_REPOST_LOW_CHANNEL_ID = "noti_clean_repost_low"
    const val APP_REPOST_MIN_CHANNEL_ID = "noti_clean_repost_min"
    /**
     * These fixed IDs are distinct, so the two app-owned notifications never replace each other
     * when posted.
     */
    const val LISTENER_FOREGROUND_NOTIFICATION_ID = 1
    const val APP_STATUS_NOTIFICATION_ID = 2

    fun createNotificationChannels(
        context: Context,
        resolveText: ((key: String, fallback: String) -> String)? = null
    ) {
        // Channels do not exist below API 26, so there is nothing to register and the resolver is
        // never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each text lookup supplies the literal twice: once as the resolver's fallback argument,
        // and again through the elvis operator for a null resolver.
        val foregroundChannel = NotificationChannel(
            LISTENER_FOREGROUND_CHANNEL_ID,
            resolveText?.invoke("app.status.notification.channel.foreground.name", "Notification Listener")
                ?: "Notification Listener",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = resolveText?.invoke(
                "app.status.notification.channel.foreground.description",
                "Noti-Clean notification listener service"
            ) ?: "Noti-Clean notification listener service"
            setShowBadge(false)
        }
        val statusChannel = NotificationChannel(
            APP_STATUS_CHANNEL_ID,
            resolveText?.invoke("app.status.notification.channel.status.name", "App State") ?: "App State",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = resolveText?.invoke(
                "app.status.notification.channel.status.description",
                "Noti-Clean state summary notifications"
            ) ?: "Noti-Clean state summary notifications"
            setShowBadge(false)
        }
        val repostDescription = resolveText?.invoke(
            "app.status.notification.channel.repost.description",
            "Notifications reposted on behalf of source apps or external devices"
        ) ?: "Notifications reposted on behalf of source apps or external devices"
        // The template keeps a {priority} placeholder, which repostChannelName fills in for each
        // channel or strips for the default channel.
        val repostNameTemplate = resolveText?.invoke(
            "app.status.notification.channel.repost.name_template",
            "Reposted Notifications ({priority})"
        ) ?: "Reposted Notifications ({priority})"
        // MAX and HIGH both use IMPORTANCE_HIGH; they stay separate channels that differ in ID,
        // name and the compat priority returned by repostCompatPriorityFor.
        val maxRepostChannel = NotificationChannel(
            APP_REPOST_MAX_CHANNEL_ID,
            repostChannelName(
                template = repostNameTemplate,
                priorityLabel = priorityLabel(resolveText, "app.feed.detail.priority.max", "Max")
            ),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = repostDescription
            setShowBadge(false)
        }
        val highRepostChannel = NotificationChannel(
            APP_REPOST_HIGH_CHANNEL_ID,
            repostChannelName(
                template = repostNameTemplate,
                priorityLabel = priorityLabel(resolveText, "app.feed.detail.priority.high", "High")
            ),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = repostDescription
            setShowBadge(false)
        }
        // An empty label makes repostChannelName drop the placeholder, so this channel's name is
        // the bare template text, for example "Reposted Notifications".
        val defaultRepostChannel = NotificationChannel(
            APP_REPOST_DEFAULT_CHANNEL_ID,
            repostChannelName(
                template = repostNameTemplate,
                priorityLabel = ""
            ),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = repostDescription
            setShowBadge(false)
        }
        val lowRepostChannel = NotificationChannel(
            APP_REPOST_LOW_CHANNEL_ID,
            repostChannelName(
                template = repostNameTemplate,
                priorityLabel = priorityLabel(resolveText, "app.feed.detail.priority.low", "Low")
            ),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = repostDescription
            setShowBadge(false)
        }
        val minRepostChannel = NotificationChannel(
            APP_REPOST_MIN_CHANNEL_ID,
            repostChannelName(
                template = repostNameTemplate,
                priorityLabel = priorityLabel(resolveText, "app.feed.detail.priority.min", "Min")
            ),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = repostDescription
            setShowBadge(false)
        }
        // The status channel gets the same importance check as the repost channels, done inline
        // rather than through the helper.
        val existingStatusChannel = notificationManager.getNotificationChannel(APP_STATUS_CHANNEL_ID)
        if (
            existingStatusChannel != null &&
            existingStatusChannel.importance != NotificationManager.IMPORTANCE_DEFAULT
        ) {
            notificationManager.deleteNotificationChannel(APP_STATUS_CHANNEL_ID)
        }
        // These deletions must run before the create calls below, because creating a channel whose
        // ID already exists does not change its importance.
        recreateRepostChannelIfImportanceChanged(
            notificationManager = notificationManager,
            channelId = APP_REPOST_MAX_CHANNEL_ID,
            expectedImportance = NotificationManager.IMPORTANCE_HIGH
        )
        recreateRepostChannelIfImportanceChanged(
            notificationManager = notificationManager,
            channelId = APP_REPOST_HIGH_CHANNEL_ID,
            expectedImportance = NotificationManager.IMPORTANCE_HIGH
        )
        recreateRepostChannelIfImportanceChanged(
            notificationManager = notificationManager,
            channelId = APP_REPOST_DEFAULT_CHANNEL_ID,
            expectedImportance = NotificationManager.IMPORTANCE_DEFAULT
        )
        recreateRepostChannelIfImportanceChanged(
            notificationManager = notificationManager,
            channelId = APP_REPOST_LOW_CHANNEL_ID,
            expectedImportance = NotificationManager.IMPORTANCE_LOW
        )
        recreateRepostChannelIfImportanceChanged(
            notificationManager = notificationManager,
            channelId = APP_REPOST_MIN_CHANNEL_ID,
            expectedImportance = NotificationManager.IMPORTANCE_MIN
        )
        // Creating an existing channel is allowed and refreshes its name and description, so
        // repeated calls keep the text in step with the current resolver.
        notificationManager.createNotificationChannel(foregroundChannel)
        notificationManager.createNotificationChannel(statusChannel)
        notificationManager.createNotificationChannel(maxRepostChannel)
        notificationManager.createNotificationChannel(highRepostChannel)
        notificationManager.createNotificationChannel(defaultRepostChannel)
        notificationManager.createNotificationChannel(lowRepostChannel)
        notificationManager.createNotificationChannel(minRepostChannel)
    }

    private fun repostChannelName(
        template: String,
        priorityLabel: String
    ): String {
        // Example: with "Reposted Notifications ({priority})" and a blank label, the first replace
        // leaves "Reposted Notifications". The second replace covers a template without the
        // leading space, and trim removes whitespace left at the edges.
        return if (priorityLabel.isBlank()) {
            template
                .replace(" ({priority})", "")
                .replace("({priority})", "")
                .trim()
        } else {
            // With the label "High", the same template yields "Reposted Notifications (High)"; a
            // template without the placeholder comes back unchanged.
            template.replace("{priority}", priorityLabel)
        }
    }

    private fun priorityLabel(
        resolveText: ((key: String, fallback: String) -> String)?,
        key: String,
        defaultLabel: String
    ): String {
        // Resolves the priority word through the optional resolver and falls back to the English
        // default when the resolver is null.
        return resolveText?.invoke(key, defaultLabel) ?: defaultLabel
    }

    /**
     * The when has no else branch, so adding a priority value stops compilation until it is mapped
     * here and in repostCompatPriorityFor.
     */
    fun repostChannelIdFor(priority: RepostNotificationPriority): String {
        return when (priority) {
            RepostNotificationPriority.MAX -> APP_REPOST_MAX_CHANNEL_ID
            RepostNotificationPriority.HIGH -> APP_REPOST_HIGH_CHANNEL_ID
            RepostNotificationPriority.DEFAULT -> APP_REPOST_DEFAULT_CHANNEL_ID
            RepostNotificationPriority.LOW -> APP_REPOST_LOW_CHANNEL_ID
            RepostNotificationPriority.MIN -> APP_REPOST_MIN_CHANNEL_ID
        }
    }

    /**
     * NotificationCompat priorities take effect below API 26, where channel importance does not
     * exist; callers pair this value with the channel ID from repostChannelIdFor.
     */
    fun repostCompatPriorityFor(priority: RepostNotificationPriority): Int {
        return when (priority) {
            RepostNotificationPriority.MAX -> NotificationCompat.PRIORITY_MAX
            RepostNotificationPriority.HIGH -> NotificationCompat.PRIORITY_HIGH
            RepostNotificationPriority.DEFAULT -> NotificationCompat.PRIORITY_DEFAULT
            RepostNotificationPriority.LOW -> NotificationCompat.PRIORITY_LOW
            RepostNotificationPriority.MIN -> NotificationCompat.PRIORITY_MIN
        }
    }

    private fun recreateRepostChannelIfImportanceChanged(
        notificationManager: NotificationManager,
        channelId: String,
        expectedImportance: Int
    ) {
        val existingChannel = notificationManager.getNotificationChannel(channelId)
        // A missing channel is left alone because the create call registers it; only an existing
        // channel with a different importance is deleted.
        if (existingChannel != null && existingChannel.importance != expectedImportance) {
            notificationManager.deleteNotificationChannel(channelId)
        }
    }
}
