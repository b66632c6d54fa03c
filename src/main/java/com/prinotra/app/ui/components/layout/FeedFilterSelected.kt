/*
 * Handles a preset name picked from the feed: it updates shared state, closes the overlay, then
 * animates the pager to page index 1.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedFilterSelected(
    private val coroutineScope: CoroutineScope,
    private val behaviorEditorFromFilter: MutableState<Boolean>,
    private val requestedFeedFilterName: MutableState<String?>,
    private val requestedFeedFilterToken: MutableIntState,
    private val overlay: MutableState<OverlayScreen>,
    private val pagerState: PagerState,
) : (String) -> Unit {
    override fun invoke(presetName: String) {
        behaviorEditorFromFilter.value = false
        requestedFeedFilterName.value = presetName
        // Increased on every call, so picking the same name again still changes state even though
        // writing an equal name does not.
        requestedFeedFilterToken.intValue += 1
        overlay.value = OverlayScreen.None
        // Launched in a coroutine because animateScrollToPage suspends.
        coroutineScope.launch { pagerState.animateScrollToPage(1) }
    }
}
