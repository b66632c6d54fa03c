/*
 * Deletes a feed filter preset by id and returns the deleted row count, or zero when a database
 * constraint blocks the delete.
 */
package com.prinotra.app.ui.screens.feed

import android.database.sqlite.SQLiteConstraintException
import com.prinotra.app.data.notifications.storage.NotificationDao

suspend fun deleteFeedFilterPreset(
    notificationDao: NotificationDao,
    presetId: Long
): Int {
    return try {
        notificationDao.deleteFeedFilterPresetById(presetId)
    } catch (_: SQLiteConstraintException) {
        0
    }
}
