/*
 * Copies a filter preset into storage under a new name. It inserts a preset row first, then
 * replaces the text, extended and state filter rows that are keyed to the returned id. The insert
 * has to run first because each later call needs that id.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.TextFilterEntity

internal suspend fun persistCopiedFilterPreset(
    notificationDao: NotificationDao,
    candidateName: String,
    persistedTextFilters: List<TextFilterEntity>,
    extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>,
    stateOrBlocks: MutableState<List<StateOrBlockState>>
): Long {
    val newPresetId = notificationDao.insertFeedFilterPreset(
            FeedFilterPresetEntity(0L, candidateName)
    )
    // Each copied text filter is pointed at the new preset and renumbered by its list position, so
    // the first filter gets orIndex 0.
    notificationDao.replaceTextFiltersForPreset(
            filterId = newPresetId,
            entities = persistedTextFilters.mapIndexed { index, filter ->
                filter.copy(filterId = newPresetId, orIndex = index)
            }
    )
    notificationDao.replaceExtendedFiltersForPreset(
            filterId = newPresetId,
            entities = buildPersistedExtendedFilters(newPresetId, extendedOrBlocks.value)
    )
    notificationDao.replaceStateFiltersForPreset(
            filterId = newPresetId,
            entities = buildPersistedStateFilters(newPresetId, stateOrBlocks.value)
    )
    return newPresetId
}
