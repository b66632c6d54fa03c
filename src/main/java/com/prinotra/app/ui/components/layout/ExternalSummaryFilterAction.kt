/*
 * Requests the EXTERNAL summary origin filter when called as a plain function. It also clears the
 * selected notification, closes any overlay and moves the pager to page index 1.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExternalSummaryFilterAction(
    private val coroutineScope: CoroutineScope,
    private val requestedSummaryOriginFilterDelegate: MutableState<String?>,
    private val requestedSummaryOriginFilterTokenDelegate: MutableIntState,
    private val selectedNotificationDelegate: MutableState<NotificationFeedItemUiModel?>,
    private val overlayDelegate: MutableState<OverlayScreen>,
    private val pagerState: PagerState,
) : () -> Unit {
    override fun invoke() {
        requestedSummaryOriginFilterDelegate.value = "EXTERNAL"
        // Bumping the token gives each call a new value, even when the filter string is already
        // EXTERNAL.
        requestedSummaryOriginFilterTokenDelegate.intValue =
            requestedSummaryOriginFilterTokenDelegate.intValue + 1
        selectedNotificationDelegate.value = null
        overlayDelegate.value = OverlayScreen.None
        // animateScrollToPage suspends, so it runs in a launched coroutine and invoke returns
        // before the animation finishes.
        coroutineScope.launch { pagerState.animateScrollToPage(1) }
    }
}
