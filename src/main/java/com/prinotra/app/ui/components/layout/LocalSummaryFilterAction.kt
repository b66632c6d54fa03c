/*
 * Requests the LOCAL summary origin filter when called with no arguments. It then resets the
 * notification selection and the overlay, and animates the pager to page index 1.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LocalSummaryFilterAction(
    private val coroutineScope: CoroutineScope,
    private val requestedSummaryOriginFilterDelegate: MutableState<String?>,
    private val requestedSummaryOriginFilterTokenDelegate: MutableIntState,
    private val selectedNotificationDelegate: MutableState<NotificationFeedItemUiModel?>,
    private val overlayDelegate: MutableState<OverlayScreen>,
    private val pagerState: PagerState,
) : () -> Unit {
    override fun invoke() {
        requestedSummaryOriginFilterDelegate.value = "LOCAL"
        // The counter changes on every call, so repeated LOCAL requests still differ from the
        // previous state.
        requestedSummaryOriginFilterTokenDelegate.intValue =
            requestedSummaryOriginFilterTokenDelegate.intValue + 1
        selectedNotificationDelegate.value = null
        overlayDelegate.value = OverlayScreen.None
        // The scroll runs after all the state writes above and does not block the caller, because
        // animateScrollToPage is a suspend call.
        coroutineScope.launch { pagerState.animateScrollToPage(1) }
    }
}
