/*
 * Scrolls the list to its first item, then suspends until the scrollbar track fraction falls to
 * 0.001 or below, and finally shows the controls for 2500 ms.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.prinotra.app.ui.components.layout.scrollbarTrackFraction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal suspend fun CoroutineScope.jumpToTopEffect(
    listState: LazyListState,
    showControlsTemporarily: (Long) -> Unit,
    displayedFeedItems: MutableState<List<NotificationFeedItemUiModel>>,
) {
    // The count is captured once, so item changes during the wait don't alter the count the
    // fraction uses.
    val itemCount = displayedFeedItems.value.size
    listState.scrollToItem(0)

    // Wait until the scrollbar has settled at the top before showing the controls.
    snapshotFlow {
        scrollbarTrackFraction(
            listState = listState,
            itemCount = itemCount,
        )
    }.first(JumpToTopFractionPredicate())

    showControlsTemporarily(2500L)
}
