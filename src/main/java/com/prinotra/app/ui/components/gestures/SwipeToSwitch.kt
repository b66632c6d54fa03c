/*
 * Thin wrappers that create a pager state and show pages in a HorizontalPager, passing each page
 * index to the caller's content.
 */
package com.prinotra.app.ui.components.gestures

import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun rememberSwipeToSwitchPagerState(pageCount: Int): androidx.compose.foundation.pager.PagerState {
    return rememberPagerState(pageCount = { pageCount })
}

@Composable
fun SwipeToSwitchPager(
    pagerState: androidx.compose.foundation.pager.PagerState,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit
) {
    HorizontalPager(
        state = pagerState,
        beyondViewportPageCount = 2,
        userScrollEnabled = true,
        modifier = modifier
    ) { page ->
        content(page)
    }
}
