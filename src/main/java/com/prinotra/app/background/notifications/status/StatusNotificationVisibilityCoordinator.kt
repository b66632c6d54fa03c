/*
 * Chooses how the status notification looks from the number of repost notifications currently
 * showing. Callers classify each active notification with isRepostNotification and count them with
 * countActiveRepostNotifications. resolvePresentation maps that count to a presentation, and
 * buildContent turns the presentation into a title, an empty body and a priority. The object holds
 * no mutable state.
 */
package com.prinotra.app.background.notifications.status

import androidx.core.app.NotificationCompat

object StatusNotificationVisibilityCoordinator {
    const val REPOST_TAG_PREFIX = "repost:"
    private const val APP_TITLE = "Noti-Clean"

    private val repostChannelIds = setOf(
        "noti_clean_repost_max",
        "noti_clean_repost_high",
        "noti_clean_repost_default",
        "noti_clean_repost_low",
        "noti_clean_repost_min",
    )

    fun isRepostNotification(
        tag: String?,
        channelId: String?,
        notificationId: Int,
    ): Boolean {
        // The untagged ids 1 and 2 are the status notification itself; a tagged repost may reuse
        // a source id of 1 or 2.
        if (tag == null && (notificationId == 1 || notificationId == 2)) return false
        // Either a tag with the repost prefix or one of the five repost channel ids is enough; a
        // null tag and null channel id never match.
        return tag?.startsWith(REPOST_TAG_PREFIX) == true || channelId in repostChannelIds
    }

    fun countActiveRepostNotifications(
        active: List<Triple<String?, String?, Int>>,
    ): Int {
        // Example: (null, "x", 1), ("repost:a", null, 1) and (null, "noti_clean_repost_low", 5)
        // count as 2, because the first is the status notification itself.
        return active.count { (tag, channelId, id) ->
            isRepostNotification(tag, channelId, id)
        }
    }

    fun resolvePresentation(activeRepostCount: Int): StatusNotificationPresentation {
        // Zero or any negative count gives COMPACT; one repost or more gives MINIMIZED.
        return if (activeRepostCount <= 0) {
            StatusNotificationPresentation.COMPACT
        } else {
            StatusNotificationPresentation.MINIMIZED
        }
    }

    fun buildContent(
        presentation: StatusNotificationPresentation,
        listenerLabel: String,
        summaryText: String,
        syncWarning: String?,
        minimizedFallbackText: String,
        isListenerEnabled: Boolean,
    ): StatusNotificationContent {
        return when (presentation) {
            StatusNotificationPresentation.MINIMIZED -> {
                // A blank fallback text gives way to the listener label.
                val headline = minimizedFallbackText
                    .takeIf { it.isNotBlank() }
                    ?: listenerLabel
                StatusNotificationContent(
                    title = "$APP_TITLE · $headline",
                    text = "",
                    priority = NotificationCompat.PRIORITY_MIN,
                )
            }
            StatusNotificationPresentation.COMPACT -> {
                // A non-blank sync warning replaces the summary in the title. With the listener
                // disabled, priority is DEFAULT rather than LOW.
                val text = syncWarning?.takeIf { it.isNotBlank() } ?: summaryText
                StatusNotificationContent(
                    title = "$APP_TITLE · $text",
                    text = "",
                    priority = if (isListenerEnabled) {
                        NotificationCompat.PRIORITY_LOW
                    } else {
                        NotificationCompat.PRIORITY_DEFAULT
                    },
                )
            }
        }
    }
}
