/*
 * Handles each emitted scrolling state. It copies the state into shared Compose state and passes
 * it to the caller. While scrolling, it asks for the controls to be shown for 2500 ms. When
 * scrolling stops, it applies any held-back feed list. wasScrolling keeps the previous value
 * between emits, so the change from scrolling to stopped can be detected.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class FeedListView9_1_2(
    private val onScrollInProgressChanged: (Boolean) -> Unit,
    private val showControlsTemporarily: (Long) -> Unit,
    private val wasScrolling: Ref.BooleanRef,
    private val isScrollInProgress: MutableState<Boolean>,
    private val lastShowTimestamp: MutableState<Long>,
    private val pendingFeedItems: MutableState<List<NotificationFeedItemUiModel>?>,
    private val displayedFeedItems: MutableState<List<NotificationFeedItemUiModel>>
) : FlowCollector<Boolean> {
    override suspend fun emit(isScrolling: Boolean) {
        (isScrollInProgress).value = isScrolling;
        onScrollInProgressChanged.invoke(isScrolling)
        // A request is made only when more than 500 ms have passed since lastShowTimestamp. For
        // example, with the last show at 10000, a scrolling emit at 10400 makes no request. This
        // class never updates that timestamp.
        if (isScrolling && java.lang.System.currentTimeMillis() - (lastShowTimestamp).value > 500L) {
            showControlsTemporarily.invoke(2500L)
        }

        // The held-back list replaces the displayed one only on the change from scrolling to
        // stopped. Clearing pending afterwards stops the same list from being applied a second
        // time.
        if ((wasScrolling).element && !isScrolling) {
            val pending = (pendingFeedItems).value
            if (pending != null) {
                (displayedFeedItems).value = pending
                (pendingFeedItems).value = null
            }
        }

        // This must come after the transition check, because that check reads the previous value.
        wasScrolling.element = isScrolling
    }
}
