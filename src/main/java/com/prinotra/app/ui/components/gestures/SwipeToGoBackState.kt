/*
 * Holds the horizontal offset of a swipe-back drag and a counter that signals requests to animate
 * the screen out, both kept in Compose state so readers recompose on change.
 */
package com.prinotra.app.ui.components.gestures

import androidx.compose.runtime.MutableState

class SwipeToGoBackState internal constructor(
    private val offsetState: MutableState<Float>,
    private val navigateOutRequestIdState: MutableState<Int>
) {
    val offsetX: Float
        get() = offsetState.value

    internal val navigateOutRequestId: Int
        get() = navigateOutRequestIdState.value

    fun animateOut() {
        // A counter rather than a flag makes each call a distinct new value, so repeated requests
        // are seen even without a reset.
        navigateOutRequestIdState.value += 1
    }

    fun reset() {
        offsetState.value = 0f
    }

    internal fun addDragAmount(amount: Float, maxWidth: Float) {
        // Clamped between zero and the width, for example offset 100 with amount -150 gives 0.
        offsetState.value = (offsetState.value + amount).coerceIn(0f, maxWidth)
    }

    internal fun setOffset(value: Float) {
        // Unlike addDragAmount this is not clamped.
        offsetState.value = value
    }

    // Going back once the drag covers 35% of the screen width
    internal fun shouldNavigateBack(screenWidth: Float): Boolean {
        // With width 1000 the threshold is 350, and a zero width never triggers.
        return screenWidth > 0f && offsetState.value >= screenWidth * 0.35f
    }
}
