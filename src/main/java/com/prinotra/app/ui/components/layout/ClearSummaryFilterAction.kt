/*
 * Used as a no-argument callback, it sets a summary origin filter request, clears the selected
 * notification, closes any overlay and animates the pager to page index 1.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearSummaryFilterAction(
    private val coroutineScope: CoroutineScope,
    private val requestedSummaryOriginFilter: MutableState<String?>,
    private val requestedSummaryOriginFilterToken: MutableIntState,
    private val selectedNotification: MutableState<NotificationFeedItemUiModel?>,
    private val overlay: MutableState<OverlayScreen>,
    private val pagerState: PagerState
) : () -> Unit {
    override fun invoke() {
        requestedSummaryOriginFilter.value = "NOTI_CLEAN"
        val state = requestedSummaryOriginFilterToken
        // Incrementing the token changes the observed state on every call, even when the filter
        // string is already the same value.
        state.intValue = state.intValue + 1
        selectedNotification.value = null
        overlay.value = OverlayScreen.None
        // animateScrollToPage suspends, so it runs in the given scope, and the state writes above
        // take effect before the scroll starts.
        coroutineScope.launch {
            pagerState.animateScrollToPage(1)
        }
    }
}
