/*
 * Saves a filter preset's name and its text, extended and state filter rows through
 * NotificationDao. It returns the preset id, or -1 when an existing preset was not renamed, in
 * which case no filter rows are written.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.TextFilterEntity

internal suspend fun persistPresetId(
    resolvedId: Long,
    trimmedName: String,
    notificationDao: NotificationDao,
    persistedTextFilters: List<TextFilterEntity>,
    extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>,
    stateOrBlocks: MutableState<List<StateOrBlockState>>
): Long {
    val persistedPreset = FeedFilterPresetEntity(id = resolvedId, name = trimmedName)
    // A positive resolvedId renames the existing row in place. Zero or a negative id inserts a new
    // preset, and the value insertFeedFilterPreset returns becomes the id.
    val presetId = if (resolvedId > 0L) {
        val updated = notificationDao.updateFeedFilterPresetNameById(
            id = resolvedId,
            name = persistedPreset.name
        )
        // No existing preset row was renamed, so nothing else is written.
        if (updated <= 0) return -1L
        resolvedId
    } else {
        notificationDao.insertFeedFilterPreset(persistedPreset)
    }
    // The filter rows are replaced only once presetId is known, because each row is keyed to it.
    // Text filters take their orIndex from their list position, so the third filter gets 2.
    notificationDao.replaceTextFiltersForPreset(
        filterId = presetId,
        entities = persistedTextFilters.mapIndexed { index, filter ->
            filter.copy(
                filterId = presetId,
                orIndex = index
            )
        }
    )
    notificationDao.replaceExtendedFiltersForPreset(
        filterId = presetId,
        entities = buildPersistedExtendedFilters(
            filterId = presetId,
            orBlocks = extendedOrBlocks.value
        )
    )
    notificationDao.replaceStateFiltersForPreset(
        filterId = presetId,
        entities = buildPersistedStateFilters(
            filterId = presetId,
            orBlocks = stateOrBlocks.value
        )
    )
    return presetId
}
