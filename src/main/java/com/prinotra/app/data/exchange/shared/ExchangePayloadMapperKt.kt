/*
 * Turns an inbound notification envelope into a NotificationEvent that is credited to the sending
 * device.
 */
package com.prinotra.app.data.exchange.shared

import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.shared.toCanonicalNotificationStyle

/**
 * Converts a mapped envelope to a [NotificationEvent].
 */
fun InboundMappedEnvelope.toNotificationEvent(receivedAtMs: Long): NotificationEvent {
    // capturedAt takes the local receive time, not the sender's capture time. ongoing is always
    // false and channelId always null, and the style is canonicalized again.
    return NotificationEvent(
        key = notificationKey,
        packageName = packageName,
        title = title,
        text = text,
        priority = priority,
        ongoing = false,
        postedAt = eventTimestampMs,
        capturedAt = receivedAtMs,
        removedAt = removedAtMs,
        groupKey = groupKey,
        actions = actions,
        appIcon = appIcon,
        appIconHash = appIconHash,
        notificationColor = notificationColor,
        largeIcon = largeIcon,
        largeIconHash = largeIconHash,
        bigPicture = bigPicture,
        bigPictureHash = bigPictureHash,
        notificationStyle = toCanonicalNotificationStyle(notificationStyle),
        links = links,
        channelId = null,
        deviceId = senderDeviceId,
        sourceDeviceName = sourceDeviceName,
        isGroup = isGroup
    )
}
