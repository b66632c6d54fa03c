/*
 * Decides from each vertical drag delta whether to open or close the filter shade, sharing
 * dragRemainder with the end and cancel resets.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class VerticalDragHandler(
    private val filterExpanded: MutableState<Boolean>,
    private val dragRemainder: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    // Accumulates drag toward the opposite shade state; toggles once 24 px is reached.
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Downward movement (a positive dragAmount) counts only while the shade is collapsed.
        // Deltas of 10, 10 and 5 sum to 25, which opens the shade and clears the total.
        if (!filterExpanded.value && dragAmount > 0f) {
            dragRemainder.value = dragRemainder.value + dragAmount
            if (dragRemainder.value >= 24f) {
                filterExpanded.value = true
                dragRemainder.value = 0f
            }
        } else if (filterExpanded.value && dragAmount < 0f) {
            // Upward deltas are negated so the total stays positive; for example, a single -30
            // adds 30 and closes the shade at once.
            dragRemainder.value = dragRemainder.value + -dragAmount
            if (dragRemainder.value >= 24f) {
                filterExpanded.value = false
                dragRemainder.value = 0f
            }
        } else {
            // Movement in the direction the state already points, or a zero delta, discards
            // progress, so the drag must keep heading toward the threshold.
            dragRemainder.value = 0f
        }
    }
}
