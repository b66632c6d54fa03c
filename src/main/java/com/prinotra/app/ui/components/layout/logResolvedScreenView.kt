/*
 * Suspend helper that reads the pager's current page and three state values at call time, then
 * logs one screen view for them.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import com.prinotra.app.analytics.AppAnalytics
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

/**
 * Logs the screen view resolved from the current page, overlay and selection.
 */
internal suspend fun logResolvedScreenView(
    pagerState: PagerState,
    overlay: MutableState<OverlayScreen>,
    selectedNotification: MutableState<NotificationFeedItemUiModel?>,
    developersModeEnabled: MutableState<Boolean>,
) {
    // The screen is resolved from a fresh snapshot on every call, so repeated calls log again even
    // when nothing has changed.
    AppAnalytics.logScreenView(
        resolveAnalyticsScreen(
            pagerState.currentPage,
            overlay.value,
            selectedNotification.value,
            developersModeEnabled.value,
        ),
    )
}
