/*
 * Lays a proportional scrollbar thumb and jump-to-top and jump-to-bottom buttons over
 * caller-supplied content, with one public overload for a LazyListState and one for a plain
 * ScrollState. Each overload draws the content first and then, only when controls are requested
 * and the content can scroll, stacks the scrollbar and the two buttons above it inside one Box.
 * Thumb size and offset depend on the track's laid-out pixel height, which onGloballyPositioned
 * writes into remembered state, so the thumb sits at the top until that first measurement arrives.
 * The lazy variant estimates position from item indices via scrollbarTrackFraction, while the
 * ScrollState variant uses pixel ratios; the buttons only call the caller's callbacks and never
 * scroll anything themselves.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * LazyListState overload; content is emitted first so the scrollbar and buttons, emitted later in
 * the same Box, draw on top of it.
 */
@Suppress("LongMethod")
@Composable
fun ScrollableListWithControls(
    listState: LazyListState,
    itemCount: Int,
    showControls: Boolean,
    onJumpToTop: () -> Unit,
    onJumpToBottom: () -> Unit,
    modifier: Modifier = Modifier,
    topControlPadding: Dp = 16.dp,
    bottomControlPadding: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        content()

        // Needs at least two items, so an itemCount of 0 or 1 shows content only; SharedScrollbar
        // can still hide itself when every item is visible, but the two buttons remain shown in
        // that case.
        if (showControls && itemCount > 1) {
            // Show VS Code-style custom scrollbar using LazyListState reactivity
            SharedScrollbar(
                listState = listState,
                itemCount = itemCount,
                modifier = Modifier.align(Alignment.Center).fillMaxHeight(),
                barWidth = 32.dp,
            )

            // Navigation controls - top button with modern design
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = topControlPadding)
                        .background(
                            color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.75f),
                            shape = RoundedCornerShape(12.dp),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // The tap is only forwarded, so onJumpToTop must scroll listState itself; this
                // overlay holds no reference it could scroll with.
                IconButton(
                    onClick = onJumpToTop,
                    content = {
                        Icon(
                            Icons.Default.KeyboardArrowUp,
                            contentDescription = "Jump to top",
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.size(28.dp),
                        )
                    },
                )
            }

            // Bottom button with modern design
            Box(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = bottomControlPadding)
                        .background(
                            color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.75f),
                            shape = RoundedCornerShape(12.dp),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                IconButton(
                    onClick = onJumpToBottom,
                    content = {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = "Jump to bottom",
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.size(28.dp),
                        )
                    },
                )
            }
        }
    }
}

/**
 * Scrollable list with VS Code-style scroll controls - specialized for regular scrollable content with
 * ScrollState
 */
@Suppress("LongMethod")
@Composable
fun ScrollableListWithControls(
    scrollState: ScrollState,
    showControls: Boolean,
    onJumpToTop: () -> Unit,
    onJumpToBottom: () -> Unit,
    modifier: Modifier = Modifier,
    topControlPadding: Dp = 16.dp,
    bottomControlPadding: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    // Viewport height in pixels, 0 until the first layout pass reports the outer Box size; the
    // scrollbar falls back to a fixed thumb fraction while it is 0.
    var viewportHeightPx by remember { mutableFloatStateOf(0f) }

    // Measuring the outer Box gives the visible height, which SharedScrollbarFromScrollState adds
    // to scrollState.maxValue (the hidden overflow) to get the full content height.
    Box(
        modifier = modifier.onGloballyPositioned { viewportHeightPx = it.size.height.toFloat() },
        contentAlignment = Alignment.TopStart,
    ) {
        content()

        // maxValue is above 0 only when the content is taller than its viewport, so content that
        // fits gets neither scrollbar nor buttons.
        if (showControls && scrollState.maxValue > 0) {
            // Show VS Code-style custom scrollbar
            SharedScrollbarFromScrollState(
                scrollState = scrollState,
                viewportHeightPx = viewportHeightPx,
                modifier = Modifier.align(Alignment.Center).fillMaxHeight(),
                barWidth = 32.dp,
            )

            // Navigation controls - top button with modern design
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = topControlPadding)
                        .background(
                            color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.75f),
                            shape = RoundedCornerShape(12.dp),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                IconButton(
                    onClick = onJumpToTop,
                    content = {
                        Icon(
                            Icons.Default.KeyboardArrowUp,
                            contentDescription = "Jump to top",
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.size(28.dp),
                        )
                    },
                )
            }

            // Bottom button with modern design
            Box(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = bottomControlPadding)
                        .background(
                            color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.75f),
                            shape = RoundedCornerShape(12.dp),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                IconButton(
                    onClick = onJumpToBottom,
                    content = {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = "Jump to bottom",
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.size(28.dp),
                        )
                    },
                )
            }
        }
    }
}

/**
 * VS Code-style custom scrollbar for regular scrollable content using ScrollState
 */
@Composable
private fun SharedScrollbarFromScrollState(
    scrollState: ScrollState,
    viewportHeightPx: Float,
    modifier: Modifier = Modifier,
    barWidth: androidx.compose.ui.unit.Dp = 32.dp,
) {
    // Also guards the division by maxValue used for the normalized scroll position below.
    if (scrollState.maxValue <= 0) return

    // Calculate thumb height as percentage of viewport
    val totalHeightPx = viewportHeightPx + scrollState.maxValue
    // Thumb share equals the visible share of the content: viewport 800px with maxValue 1200 gives
    // total 2000 and fraction 0.4; the 0.1 to 0.9 clamp keeps the thumb from vanishing on long
    // content or filling the whole track on short content.
    val thumbHeightFraction =
        if (viewportHeightPx > 0) {
            (viewportHeightPx / totalHeightPx).coerceIn(0.1f, 0.9f)
        } else {
            // Used before the viewport has been measured.
            0.2f
        }

    // Calculate normalized scroll position (0.0 = top, 1.0 = bottom)
    val scrollPositionNormalized = scrollState.value.toFloat() / scrollState.maxValue

    // Set after padding in the modifier chain, so this is the inner track height, the same area
    // that the thumb's fillMaxHeight fraction is taken from.
    var trackHeightPx by remember { mutableFloatStateOf(0f) }

    // Both keys change whenever scrollState.value changes, so the derived state is rebuilt on each
    // scroll; derivedStateOf additionally tracks trackHeightPx. Example: track 500px, fraction 0.4
    // gives thumb 200px and travel 300px, and position 0.5 gives 150px.
    val thumbTranslationPx by remember(thumbHeightFraction, scrollPositionNormalized) {
        derivedStateOf {
            // The thumb stays at the top until the track has been measured.
            if (trackHeightPx <= 0) return@derivedStateOf 0f
            val thumbHeight = trackHeightPx * thumbHeightFraction
            val availableTravel = trackHeightPx - thumbHeight
            (scrollPositionNormalized * availableTravel).coerceIn(0f, availableTravel)
        }
    }

    Box(
        modifier =
            modifier
                .width(barWidth)
                .padding(vertical = 8.dp)
                .onGloballyPositioned { coordinates ->
                    trackHeightPx = coordinates.size.height.toFloat()
                },
        contentAlignment = Alignment.TopStart,
    ) {
        // The thumb is moved in graphicsLayer, so scrolling shifts it at draw time without
        // re-measuring or re-placing the layout.
        Box(
            modifier =
                Modifier
                    .width(barWidth)
                    .fillMaxHeight(thumbHeightFraction)
                    .align(Alignment.TopStart)
                    .graphicsLayer { translationY = thumbTranslationPx }
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)),
        )
    }
}

/**
 * VS Code-style custom scrollbar for shared use - positioned at edge with fixed width
 */
@Composable
private fun SharedScrollbar(
    listState: LazyListState,
    itemCount: Int,
    modifier: Modifier = Modifier,
    barWidth: androidx.compose.ui.unit.Dp = 32.dp, // Fixed 32dp width
) {
    // With no items there is no fraction to compute, and the divisions by itemCount below rely on
    // it being nonzero.
    if (itemCount == 0) return

    // Get visible items info directly from listState
    val visibleItemsCount = listState.layoutInfo.visibleItemsInfo.size
    // Counts partly visible items too, so the scrollbar hides only when the visible list is at
    // least as long as itemCount.
    val hasEnoughItemsForScrolling = visibleItemsCount < itemCount

    // Inner track height after the vertical padding, written by onGloballyPositioned and read
    // inside the scrollPosition derived state.
    var trackHeightPx by remember { mutableStateOf(0f) }

    // Calculate thumb height as percentage of visible item count
    val thumbHeightFraction =
        remember(listState, itemCount) {
            // Visible items over total: 5 of 50 gives 0.1, while 2 of 50 gives 0.04 and is clamped
            // up to 0.1 so the thumb stays visible.
            derivedStateOf {
                val visibleCount = listState.layoutInfo.visibleItemsInfo.size
                if (visibleCount < itemCount) {
                    (visibleCount.toFloat() / itemCount).coerceIn(0.1f, 1f)
                } else {
                    1f
                }
            }
        }

    // Calculate scroll position as fraction of total items
    val scrollPosition =
        remember(listState, itemCount) {
            // Repeats the thumb fraction because it needs it in pixels, then maps the 0 to 1 track
            // fraction onto the free travel. Example: track 600px with 10 of 40 visible gives a
            // 150px thumb and 450px travel, and a track fraction of 0.5 gives 225px.
            derivedStateOf {
                val visibleCount = listState.layoutInfo.visibleItemsInfo.size
                if (visibleCount >= itemCount || trackHeightPx <= 0) return@derivedStateOf 0f

                val thumbHeightFrac = (visibleCount.toFloat() / itemCount).coerceIn(0.1f, 1f)
                val trackFraction = listState.scrollbarTrackFraction(itemCount)
                val thumbHeightPx = trackHeightPx * thumbHeightFrac
                val availableTravelPx = trackHeightPx - thumbHeightPx

                // Position thumb proportionally to scroll position
                (trackFraction * availableTravelPx).coerceIn(0f, availableTravelPx)
            }
        }

    // Only show scrollbar if content overflows
    if (!hasEnoughItemsForScrolling) return

    Box(
        modifier =
            modifier
                .width(barWidth)
                .padding(vertical = 8.dp)
                .onGloballyPositioned { coordinates ->
                    trackHeightPx = coordinates.size.height.toFloat()
                },
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrollbar thumb - use fillMaxHeight to respect parent constraints
        Box(
            modifier =
                Modifier
                    .width(barWidth)
                    .fillMaxHeight(thumbHeightFraction.value)
                    .align(Alignment.TopStart)
                    .graphicsLayer { translationY = scrollPosition.value }
                    .clip(RoundedCornerShape(12.dp)) // Rounded corners
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)),
        )
    }
}

/**
 * Estimates list position from 0 at the top to 1 at the bottom. Both exact ends are snapped, and
 * anything between is the first visible index divided by the number of index steps: 100 items with
 * 10 visible and first index 45 gives 45 / 90 = 0.5.
 */
fun LazyListState.scrollbarTrackFraction(itemCount: Int): Float {
    // Zero or one item cannot scroll by index, so position is reported as the top.
    if (itemCount <= 1) return 0f

    val visibleItems = layoutInfo.visibleItemsInfo
    // Empty before the list's first layout, when no position is known.
    if (visibleItems.isEmpty()) return 0f

    val firstVisibleItem = visibleItems.first()
    val lastVisibleItem = visibleItems.last()

    val lastIndex = itemCount - 1

    // Only reports the top when the first item's top edge is exactly at the start, not when it is
    // partly scrolled off.
    if (firstVisibleItem.index == 0 && firstVisibleItemScrollOffset == 0) {
        return 0f
    }

    // Item offset and viewportEndOffset share the list's coordinate space, so this compares the
    // last item's bottom edge with the viewport's end.
    val lastVisibleBottom = lastVisibleItem.offset + lastVisibleItem.size
    // Both parts must hold: the last item is visible and its bottom edge fits, so a partly cut-off
    // last item still goes through the index estimate.
    if (lastVisibleItem.index >= lastIndex && lastVisibleBottom <= layoutInfo.viewportEndOffset) {
        return 1f
    }

    // coerceAtMost keeps the visible count from exceeding a caller's smaller itemCount, and
    // coerceAtLeast(1) prevents division by zero when everything is visible but neither edge check
    // matched.
    val scrollableSteps = (itemCount - visibleItems.size.coerceAtMost(itemCount)).coerceAtLeast(1)
    // Uses only the first visible index and ignores its pixel offset, so the result changes in
    // whole-item steps rather than smoothly.
    return (firstVisibleItemIndex.toFloat() / scrollableSteps).coerceIn(0f, 1f)
}

/**
 * [LazyListState.scrollbarTrackFraction] in call form, for callers that name both arguments.
 */
@JvmName("scrollbarTrackFractionOf")
fun scrollbarTrackFraction(listState: LazyListState, itemCount: Int): Float =
    listState.scrollbarTrackFraction(itemCount)
