package com.prinotra.app.background.notifications.repost

import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.storage.NotificationRecord

/**
 * Tells whether a new capture would show the same repost as the stored previous version: title,
 * text, action labels and images.
 */
object RepostContentMatcher {
    fun hasSameRepostContent(previous: NotificationRecord, current: NotificationEvent): Boolean =
        previous.title == current.title &&
            previous.text == current.text &&
            previous.actions == current.actions &&
            sameBytes(previous.largeIcon, current.largeIcon) &&
            sameBytes(previous.bigPicture, current.bigPicture)

    /**
     * ByteArray's == compares identity, so content is compared instead. Two nulls match; one null
     * and one array never match.
     */
    private fun sameBytes(previous: ByteArray?, current: ByteArray?): Boolean =
        if (previous == null || current == null) previous == current else previous.contentEquals(current)
}
