/*
 * Animates the preset list to its last row in a coroutine on the dialog scope, because scrolling
 * suspends; it uses the list captured at construction.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SavedFilterPickerScrollToLast(
    private val dialogScope: CoroutineScope,
    private val listState: LazyListState,
    private val filteredPresets: List<FeedFilterWithRelations>,
) {
    operator fun invoke() {
        dialogScope.launch {
            // With 5 presets the index is 4; for an empty list size - 1 is -1, and coerceAtLeast
            // turns it into 0.
            val index = (filteredPresets.size - 1).coerceAtLeast(0)
            listState.animateScrollToItem(index)
        }
    }
}
