/*
 * Flips a notification's pin by deleting or inserting its pin row, keyed by notification key and
 * device id.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.PinnedStreamEntity

suspend fun setNotificationPinned(
    item: NotificationFeedItemUiModel,
    notificationDao: NotificationDao
) {
    // A null device id is stored and matched as an empty string.
    val deviceId = item.deviceId.orEmpty()
    // A currently kept item is unpinned; any other item gets a pin row.
    if (item.keepUntilManual) {
        notificationDao.deletePin(item.notificationKey, deviceId)
    } else {
        notificationDao.insertPin(
            PinnedStreamEntity(
                notificationKey = item.notificationKey,
                deviceId = deviceId
            )
        )
    }
}
