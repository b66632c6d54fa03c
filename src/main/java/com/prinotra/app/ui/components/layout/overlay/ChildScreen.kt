/*
 * Builds an overlay page from three layers: SwipeToGoBackBox for the back gesture and pager
 * return, a background Surface, and a column with the scroll area above ChildNavBar. One scroll
 * state is shared by the content column and ScrollableListWithControls, so the jump buttons move
 * the same content the user scrolls.
 */
package com.prinotra.app.ui.components.layout.overlay

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.prinotra.app.ui.components.gestures.SwipeToGoBackBox
import com.prinotra.app.ui.components.gestures.rememberSwipeToGoBackState
import com.prinotra.app.ui.components.layout.ScrollableListWithControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * An overlay screen over the main pager: [content] in a vertically scrolling column, with a
 * swipe-right (or system back, or the [ChildNavBar] back button) that returns the pager to
 * [pageIndex] and calls [onNavigateBack]. A new [scrollToTopTrigger] value scrolls to the top.
 */
@Composable
fun ChildScreen(
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null,
    pageIndex: Int = 1,
    scrollToTopTrigger: Int = 0,
    enableHorizontalNavigation: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // swipeState is shared with the ChildNavBar button, so a tap runs the same slide-out as a
    // swipe.
    val swipeState = rememberSwipeToGoBackState()
    val scrollState = rememberScrollState()
    // This scope belongs to this composable, unlike the coroutineScope parameter, which may be
    // null; the jump animations are cancelled when the screen leaves the composition.
    val jumpScope = rememberCoroutineScope()

    // The effect runs again for each new trigger value, and only values above 0 scroll, so the
    // default 0 never does.
    LaunchedEffect(scrollToTopTrigger) {
        if (scrollToTopTrigger > 0) scrollState.animateScrollTo(0)
    }

    SwipeToGoBackBox(
        state = swipeState,
        onNavigateBack = onNavigateBack,
        isBackNavigationEnabled = enableHorizontalNavigation,
        modifier = modifier,
        pagerState = pagerState,
        coroutineScope = coroutineScope,
        pagerPageIndex = pageIndex,
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize()) {
                // showControls follows isScrollInProgress, so the jump buttons appear only while a
                // scroll is running. weight(1f) gives the scroll area the height ChildNavBar
                // leaves, which keeps the bar at the bottom.
                ScrollableListWithControls(
                    scrollState = scrollState,
                    showControls = scrollState.isScrollInProgress,
                    onJumpToTop = { jumpScope.launch { scrollState.animateScrollTo(0) } },
                    onJumpToBottom = { jumpScope.launch { scrollState.animateScrollTo(scrollState.maxValue) } },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
                        content()
                    }
                }
                // The button slides the screen out first, as a swipe does, then navigates back.
                ChildNavBar(onNavigateBack = { swipeState.animateOut() })
            }
        }
    }
}
