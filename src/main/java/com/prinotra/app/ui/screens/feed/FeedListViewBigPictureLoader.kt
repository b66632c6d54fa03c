/*
 * Reads a notification's big picture bytes through the DAO on the IO dispatcher and suspends the
 * caller until the read finishes. The result is null when the lookup finds no row or the row has
 * no picture.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.storage.NotificationDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class FeedListViewBigPictureLoader(
    private val notificationDao: NotificationDao
) {
    public suspend operator fun invoke(notificationId: Long): ByteArray? {
        return withContext(Dispatchers.IO) {
            notificationDao.getByIdResolved(notificationId)?.bigPicture
        }
    }
}
