/*
 * Deletes a saved filter preset chosen by name and updates the feed screen's state to match. A
 * preset linked to behaviors is refused before any database work. Otherwise the delete runs on the
 * IO dispatcher. Only after rows are actually removed are the selection stats and the editor's
 * open-preset state cleared. Each outcome except an unknown name ends with a localized toast.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.ui.localization.formatLocalizedTemplate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteSavedFilterPreset(
    savedFilterPresetByName: Map<String, FeedFilterWithRelations>,
    presetName: String,
    context: Context,
    resolveText: (String, String) -> String,
    selectionStatsStore: FeedFilterSelectionStatsStore,
    behaviorLinkedFilterIds: State<List<Long>>,
    notificationDao: NotificationDao,
    selectionStatsVersion: MutableState<Int>,
    filterPresetName: MutableState<String>,
    isFilterNameManual: MutableState<Boolean>,
    openedStoredFilterSnapshot: MutableState<FeedFilterSnapshot?>,
    openedStoredFilterPresetId: MutableState<Long?>
) {
    // An unknown name returns silently, with no toast and no database call.
    val presetId = savedFilterPresetByName[presetName]?.id ?: return
    // The linked ids are read once here, and a linked filter is refused before any delete is
    // tried.
    if (behaviorLinkedFilterIds.value.toSet().contains(presetId)) {
        Toast.makeText(
            context,
            resolveText(
                "app.feed.toast.filter_linked_to_behavior",
                "Filter is used by specific behaviors and cannot be deleted."
            ),
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    val deletedRows = withContext(Dispatchers.IO) {
        deleteFeedFilterPreset(
            notificationDao = notificationDao,
            presetId = presetId
        )
    }
    // Zero rows covers both a missing row and a constraint failure that deleteFeedFilterPreset
    // turned into zero.
    if (deletedRows <= 0) {
        Toast.makeText(
            context,
            resolveText(
                "app.feed.toast.filter_cannot_delete",
                "Filter cannot be deleted (linked or system)."
            ),
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    selectionStatsStore.removeFilterName(presetName)
    // The version is bumped after the store changes, so observers of selectionStatsVersion can
    // react to the removal.
    selectionStatsVersion.value = selectionStatsVersion.value + 1
    // If the deleted preset is the one open in the editor, its name, opened snapshot and id are
    // cleared and the name goes back to auto mode, so nothing still refers to the removed preset.
    if (filterPresetName.value == presetName) {
        filterPresetName.value = ""
        resetNewFilterNameAutoMode(isFilterNameManual)
        openedStoredFilterSnapshot.value = null
        openedStoredFilterPresetId.value = null
    }
    Toast.makeText(
        context,
        formatLocalizedTemplate(
            resolveText(
                "app.feed.toast.deleted_filter_template",
                "Deleted filter: {name}"
            ),
            mapOf("name" to presetName)
        ),
        Toast.LENGTH_SHORT
    ).show()
}
