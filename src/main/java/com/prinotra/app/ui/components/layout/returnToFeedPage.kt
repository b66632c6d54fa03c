/*
 * Handles a feed seed request by clearing the selection and the overlay, then animating the pager
 * to the feed.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

/**
 * Returns to the feed page for a non-zero feed seed token.
 */
internal suspend fun returnToFeedPage(
    requestedFeedSeedToken: Int,
    pagerState: PagerState,
    selectedNotification: MutableState<NotificationFeedItemUiModel?>,
    overlay: MutableState<OverlayScreen>,
) {
    if (requestedFeedSeedToken == 0) return
    selectedNotification.value = null
    overlay.value = OverlayScreen.None
    // Page index 1 is the feed page. Both states are reset before this call suspends, so the
    // overlay is gone before the scroll runs.
    pagerState.animateScrollToPage(page = 1)
}
