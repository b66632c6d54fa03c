/*
 * Runs setNotificationPinned on the IO dispatcher, so callers on the main thread can toggle a pin
 * without blocking.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.storage.NotificationDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun togglePinNotification(
    item: NotificationFeedItemUiModel,
    notificationDao: NotificationDao
) {
    withContext(Dispatchers.IO) {
        setNotificationPinned(item, notificationDao)
    }
}
