/*
 * Slides the wrapped content sideways with horizontal drags and, when a drag ends past the state's
 * threshold or the state's navigate-out request counter rises, moves it off to the right and then
 * runs the back navigation. Offsets live in the shared state made by rememberSwipeToGoBackState.
 * While a finger is down the box draws the raw offset; otherwise it draws an animated copy that
 * eases toward it. A second effect waits for that animation to reach the box width before
 * resetting the state and navigating, so the screen change follows the slide-out.
 */
package com.prinotra.app.ui.components.gestures

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val swipeBackThresholdPercent = 0.35f

@Composable
fun rememberSwipeToGoBackState(): SwipeToGoBackState {
    val offsetX = remember { mutableFloatStateOf(0f) }
    val navigateOutRequestId = remember { mutableIntStateOf(0) }
    // Each piece is remembered so drags survive recomposition; the counter starts at 0, matching
    // the box's handled id, so no request fires until it is bumped.
    return remember { SwipeToGoBackState(offsetX, navigateOutRequestId) }
}

@Composable
fun SwipeToGoBackBox(
    state: SwipeToGoBackState,
    onNavigateBack: () -> Unit,
    isBackNavigationEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null,
    pagerPageIndex: Int = 1,
    content: @Composable () -> Unit
) {
    // Stays 0 until the first layout, and every slide-out path waits for it to be positive.
    var screenWidthPx by remember { mutableFloatStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }
    var pendingNavigateBack by remember { mutableStateOf(false) }
    // A request only counts when its id exceeds this, so one bump is acted on once even if the
    // effect relaunches because the width or enabled flag changed.
    var handledNavigateOutRequestId by remember { mutableIntStateOf(0) }

    val animatedOffset by animateFloatAsState(
        targetValue = state.offsetX,
        animationSpec = tween(180),
        label = "swipe_back_offset"
    )

    // The animation would trail the finger by up to 180 ms, so the raw offset is drawn during a
    // drag.
    val renderedOffset = if (isDragging) state.offsetX else animatedOffset

    LaunchedEffect(state.navigateOutRequestId, screenWidthPx, isBackNavigationEnabled) {
        if (!isBackNavigationEnabled || screenWidthPx <= 0f) return@LaunchedEffect
        if (state.navigateOutRequestId <= handledNavigateOutRequestId) return@LaunchedEffect
        handledNavigateOutRequestId = state.navigateOutRequestId
        isDragging = false
        // Pushing the offset to the full width makes animatedOffset slide the content out, which
        // the effect below then completes.
        state.setOffset(screenWidthPx)
        pendingNavigateBack = true
    }

    // Navigate once the slide-out has reached the screen edge
    LaunchedEffect(renderedOffset, pendingNavigateBack, isDragging, screenWidthPx) {
        if (
            pendingNavigateBack &&
            !isDragging &&
            screenWidthPx > 0f &&
            renderedOffset >= screenWidthPx - 1f
        ) {
            pendingNavigateBack = false
            state.reset()
            navigateBack(
                pagerState = pagerState,
                scope = coroutineScope,
                onNavigateBack = onNavigateBack,
                pagerPageIndex = pagerPageIndex
            )
        }
    }

    BackHandler(enabled = isBackNavigationEnabled) {
        // Back presses are ignored while the content is displaced, so a press during a drag or
        // slide-out cannot navigate a second time.
        if (state.offsetX == 0f) {
            navigateBack(
                pagerState = pagerState,
                scope = coroutineScope,
                onNavigateBack = onNavigateBack,
                pagerPageIndex = pagerPageIndex
            )
        }
    }

    val gestureModifier = if (isBackNavigationEnabled) {
        // Keyed on Unit, so the detector is never restarted; its lambdas read the delegated state
        // values when they run.
        Modifier.pointerInput(Unit) {
            detectHorizontalDragGestures(
                onDragStart = {
                    isDragging = true
                },
                onDragEnd = {
                    isDragging = false
                    if (state.shouldNavigateBack(screenWidthPx)) {
                        state.setOffset(screenWidthPx)
                        pendingNavigateBack = true
                    } else {
                        pendingNavigateBack = false
                        state.reset()
                    }
                },
                onDragCancel = {
                    isDragging = false
                    pendingNavigateBack = false
                    state.reset()
                }
            ) { change, dragAmount ->
                if (screenWidthPx > 0f) {
                    state.addDragAmount(dragAmount, screenWidthPx)
                }
                // Consuming stops parent scrollers, such as a pager, from also acting on the drag.
                change.consume()
            }
        }
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .onSizeChanged { screenWidthPx = it.width.toFloat() }
            .graphicsLayer {
                translationX = renderedOffset
            }
            .then(gestureModifier)
    ) {
        content()
    }
}

private fun navigateBack(
    pagerState: PagerState?,
    scope: CoroutineScope?,
    onNavigateBack: () -> Unit,
    pagerPageIndex: Int
) {
    // The pager scroll is launched without waiting, so onNavigateBack runs right away; without
    // both a pager and a scope, only the callback runs.
    if (pagerState != null && scope != null) {
        scope.launch {
            pagerState.animateScrollToPage(pagerPageIndex)
        }
    }
    onNavigateBack()
}
