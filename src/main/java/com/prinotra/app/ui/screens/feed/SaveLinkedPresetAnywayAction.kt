/*
 * Runs as a no-argument action that clears the pending name and then passes every captured value
 * to notificationFeedScreenExecuteSaveFilterPreset. The class holds references only. The delegate
 * reads the state holders when the action runs, while plain values such as presetName,
 * openedPresetIsSystem and currentFilterSnapshot keep the values they had at construction.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationDao
import kotlinx.coroutines.CoroutineScope

/**
 * Clears the pending behavior-linked save request and then saves the current filters
 * as a preset under [presetName].
 */
internal class SaveLinkedPresetAnywayAction(
        private val presetName: String,
        private val pendingBehaviorLinkedSavePresetName: MutableState<String?>,
        private val openedPresetIsSystem: Boolean,
        private val context: Context,
        private val resolveText: (String, String) -> String,
        private val coroutineScope: CoroutineScope,
        private val savedFilterPresetByName: Map<String, FeedFilterWithRelations>,
        private val selectionStatsStore: FeedFilterSelectionStatsStore,
        private val currentFilterSnapshot: FeedFilterSnapshot,
        private val openedStoredFilterPresetId: MutableState<Long?>,
        private val savedFilterPresets: State<List<FeedFilterWithRelations>>,
        private val textOrBlocks: MutableState<List<TextOrBlockState>>,
        private val notificationDao: NotificationDao,
        private val extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>,
        private val stateOrBlocks: MutableState<List<StateOrBlockState>>,
        private val selectionStatsVersion: MutableState<Int>,
        private val filterPresetName: MutableState<String>,
        private val openedStoredFilterSnapshot: MutableState<FeedFilterSnapshot?>
): () -> Unit {
    /**
     * Takes no arguments to match the () -> Unit type, so an instance can be used wherever a
     * no-argument callback is expected.
     */
    override fun invoke() {
        // This runs before the save, so the pending request is cleared even if the save throws.
        pendingBehaviorLinkedSavePresetName.value = null
        // The MutableState holders are passed as objects rather than as their values, so the
        // delegate sees their current contents. presetName is passed last, after the screen state.
        notificationFeedScreenExecuteSaveFilterPreset(
                openedPresetIsSystem,
                context,
                resolveText,
                coroutineScope,
                savedFilterPresetByName,
                selectionStatsStore,
                currentFilterSnapshot,
                openedStoredFilterPresetId,
                savedFilterPresets,
                textOrBlocks,
                notificationDao,
                extendedOrBlocks,
                stateOrBlocks,
                selectionStatsVersion,
                filterPresetName,
                openedStoredFilterSnapshot,
                presetName
        )
    }
}
