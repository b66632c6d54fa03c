/*
 * Draws a thin vertical scrollbar beside a lazy list, using the list's first visible index and the
 * number of items in its current layout. The outer box measures its own height in pixels. An
 * effect turns the list's scroll fraction into a pixel offset, and the thumb is drawn shifted down
 * by that offset. Nothing is drawn when the list is empty or when every item fits on screen.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

@Composable
fun Scrollbar(
    listState: LazyListState,
    itemCount: Int,
    modifier: Modifier = Modifier
) {
    // Returning early for an empty list also keeps the division by itemCount below from ever
    // running with zero.
    if (itemCount == 0) return

    val firstVisibleIndex by remember { derivedStateOf { listState.firstVisibleItemIndex } }
    val visibleItemsCount by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.size } }

    // Nothing to scroll when every item is already visible
    if (visibleItemsCount >= itemCount) return

    // Five visible items out of 50 gives 0.1. Two out of 100 would give 0.02, which is raised to
    // 0.1 so the thumb stays large enough to see.
    val thumbHeightFraction = (visibleItemsCount.toFloat() / itemCount).coerceIn(0.1f, 1f)
    // With 100 items and 10 visible, a first index of 45 gives 45 / 90 = 0.5. Partly visible items
    // are counted as visible.
    val trackScrollPosition = if (itemCount <= visibleItemsCount) 0f else {
        firstVisibleIndex.toFloat() / (itemCount - visibleItemsCount)
    }

    var scrollPosition by remember { mutableStateOf(0f) }
    var trackHeightPx by remember { mutableStateOf(0f) }

    // The effect reruns whenever the fraction or the measured height changes. It waits for a
    // nonzero height, because the height stays 0 until the first layout.
    LaunchedEffect(trackScrollPosition, trackHeightPx) {
        if (trackHeightPx > 0) {
            val thumbHeight = trackHeightPx * thumbHeightFraction
            val maxOffset = trackHeightPx - thumbHeight
            // A 400 px track with fraction 0.1 has a 40 px thumb and a 360 px maxOffset, so a
            // position of 0.5 places the thumb 180 px down.
            scrollPosition = (trackScrollPosition * maxOffset).coerceIn(0f, maxOffset)
        }
    }

    // onGloballyPositioned comes after the vertical padding, so the measured height leaves out the
    // 8 dp at each end.
    Box(
        modifier = modifier
            .width(4.dp)
            .padding(vertical = 8.dp)
            .onGloballyPositioned { coordinates ->
                trackHeightPx = coordinates.size.height.toFloat()
            }
    ) {
        // The thumb is pinned to the top, and translationY moves only where it is drawn, not where
        // it is laid out.
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight(thumbHeightFraction)
                .align(Alignment.TopStart)
                .graphicsLayer { translationY = scrollPosition }
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.7f))
        )
    }
}
