package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.prinotra.app.ui.components.layout.scrollbarTrackFraction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Jumps to the last item, waits for the scrollbar to reach the bottom, then shows controls for 2.5
 * s.
 */
internal suspend fun CoroutineScope.jumpToBottomEffect(
    listState: LazyListState,
    showControlsTemporarily: (Long) -> Unit,
    displayedFeedItems: MutableState<List<NotificationFeedItemUiModel>>,
) {
    // Item count is captured once; later list changes are not seen by the wait below.
    val itemCount = displayedFeedItems.value.size
    // Maximum offset so the last item ends up fully scrolled into view.
    listState.scrollToItem(
        index = (itemCount - 1).coerceAtLeast(0),
        scrollOffset = Int.MAX_VALUE,
    )

    // Wait until the scrollbar has settled at the bottom before showing the controls.
    snapshotFlow {
        scrollbarTrackFraction(
            listState = listState,
            itemCount = itemCount,
        )
    }.first(JumpToBottomFractionPredicate())

    // Runs only after the flow emits a matching fraction; if it never does, controls are never
    // shown.
    showControlsTemporarily(2500L)
}
