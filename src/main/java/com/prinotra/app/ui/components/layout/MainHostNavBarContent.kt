/*
 * Decides in composition whether to draw MainNavBar from the shared notification, developers-mode
 * and overlay states. Tapping the bar scrolls the pager.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainHostNavBarContent(
    private val pagerState: PagerState,
    private val selectedNotificationDelegate: MutableState<NotificationFeedItemUiModel?>,
    private val developersModeEnabledDelegate: MutableState<Boolean>,
    private val overlayDelegate: MutableState<OverlayScreen>,
    private val coroutineScope: CoroutineScope,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // For example, a selected notification with developers mode on makes this true, so the bar
        // is hidden whatever the overlay.
        val page3Handled = selectedNotificationDelegate.value != null &&
            developersModeEnabledDelegate.value
        // The bar appears only while no overlay is open and page3Handled is false.
        if (!page3Handled && overlayDelegate.value == OverlayScreen.None) {
            // A tap on the current page's tab returns early, and a tap on any other tab jumps to
            // that page with scrollToPage, without animation.
            MainNavBar(
                pagerState = pagerState,
                onNavigateToPage = { index ->
                    if (pagerState.currentPage == index) return@MainNavBar
                    coroutineScope.launch { pagerState.scrollToPage(index) }
                },
                isSettingsPath = overlayDelegate.value != OverlayScreen.None,
            )
        }
    }
}
