/*
 * Confirms that a saved filter preset should be overwritten. When called, it clears the pending
 * overwrite name and then hands every captured value, plus presetName, to proceedWithSave. The
 * plain values, such as the three flags, savedFilterPresetByName and currentFilterSnapshot, are
 * fixed when the object is built. The MutableState and State holders are shared references, so
 * proceedWithSave sees and can change their current contents.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.runtime.State
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationDao
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance captures the plain values of one moment. If a flag or the current filter snapshot
 * changes afterwards, only a newly built instance passes the new value on.
 */
internal class PresetOverwriteAction(
    private val presetName: String,
    private val pendingOverwritePresetName: androidx.compose.runtime.MutableState<String?>,
    private val openedPresetIsLinked: Boolean,
    private val hasNonStateFilterChanges: Boolean,
    private val pendingBehaviorLinkedSavePresetName: androidx.compose.runtime.MutableState<String?>,
    private val openedPresetIsSystem: Boolean,
    private val context: Context,
    private val resolveText: (String, String) -> String,
    private val coroutineScope: CoroutineScope,
    private val savedFilterPresetByName: Map<String, FeedFilterWithRelations>,
    private val selectionStatsStore: FeedFilterSelectionStatsStore,
    private val currentFilterSnapshot: FeedFilterSnapshot,
    private val openedStoredFilterPresetId: androidx.compose.runtime.MutableState<Long?>,
    private val savedFilterPresets: State<List<FeedFilterWithRelations>>,
    private val textOrBlocks: androidx.compose.runtime.MutableState<List<TextOrBlockState>>,
    private val notificationDao: NotificationDao,
    private val extendedOrBlocks: androidx.compose.runtime.MutableState<List<ExtendedOrBlockState>>,
    private val stateOrBlocks: androidx.compose.runtime.MutableState<List<StateOrBlockState>>,
    private val selectionStatsVersion: androidx.compose.runtime.MutableState<Int>,
    private val filterPresetName: androidx.compose.runtime.MutableState<String>,
    private val openedStoredFilterSnapshot: androidx.compose.runtime.MutableState<FeedFilterSnapshot?>,
) : () -> Unit {
    override fun invoke() {
        // This is cleared first, so the pending overwrite name is already null whatever
        // proceedWithSave then does, even if it throws.
        pendingOverwritePresetName.value = null
        // Every argument is named, so their order does not matter. Each constructor value is
        // passed through unchanged. A new constructor field has no effect on the save until it is
        // also passed here.
        proceedWithSave(
            openedPresetIsLinked = openedPresetIsLinked,
            hasNonStateFilterChanges = hasNonStateFilterChanges,
            pendingBehaviorLinkedSavePresetName = pendingBehaviorLinkedSavePresetName,
            openedPresetIsSystem = openedPresetIsSystem,
            context = context,
            resolveText = resolveText,
            coroutineScope = coroutineScope,
            savedFilterPresetByName = savedFilterPresetByName,
            selectionStatsStore = selectionStatsStore,
            currentFilterSnapshot = currentFilterSnapshot,
            openedStoredFilterPresetId = openedStoredFilterPresetId,
            savedFilterPresets = savedFilterPresets,
            textOrBlocks = textOrBlocks,
            notificationDao = notificationDao,
            extendedOrBlocks = extendedOrBlocks,
            stateOrBlocks = stateOrBlocks,
            selectionStatsVersion = selectionStatsVersion,
            filterPresetName = filterPresetName,
            openedStoredFilterSnapshot = openedStoredFilterSnapshot,
            presetName = presetName,
        )
    }
}
