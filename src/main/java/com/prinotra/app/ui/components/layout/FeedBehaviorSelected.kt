/*
 * Handles a rule id picked from the feed: it updates shared state, closes the overlay, then
 * animates the pager to page index 1.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedBehaviorSelected(
    private val coroutineScope: CoroutineScope,
    private val behaviorEditorFromFilter: MutableState<Boolean>,
    private val requestedFeedBehaviorRuleId: MutableState<String?>,
    private val requestedFeedBehaviorToken: MutableIntState,
    private val overlay: MutableState<OverlayScreen>,
    private val pagerState: PagerState,
) : (String) -> Unit {
    override fun invoke(ruleId: String) {
        behaviorEditorFromFilter.value = false
        requestedFeedBehaviorRuleId.value = ruleId
        // Increased on every call, so picking the same id again still changes state even though
        // writing an equal id does not.
        requestedFeedBehaviorToken.intValue += 1
        overlay.value = OverlayScreen.None
        // Launched in a coroutine because animateScrollToPage suspends.
        coroutineScope.launch { pagerState.animateScrollToPage(1) }
    }
}
