/*
 * Reads the current notification list out of its Compose state and passes it, with the ordered
 * saved filter presets and local device id, to computeSavedFilterPresetMatchCounts, which gives
 * the String-keyed match counts.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.State

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationRecord

internal fun computeSavedFilterMatchCounts(
    orderedSavedFilterPresets: List<FeedFilterWithRelations>,
    localDeviceId: String,
    notifications: State<List<NotificationRecord>>
): Map<String, Int> = computeSavedFilterPresetMatchCounts(
    notifications = notifications.value,
    presets = orderedSavedFilterPresets,
    localDeviceId = localDeviceId
)
