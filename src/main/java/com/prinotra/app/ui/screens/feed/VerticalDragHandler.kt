package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class VerticalDragHandler(
    private val filterExpanded: MutableState<Boolean>,
    private val dragRemainder: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    // Accumulates drag toward the opposite shade state; toggles once 24 px is reached.
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Only a downward drag (positive) counts while closed, only an upward drag while open.
        if (!getFilterExpanded(filterExpanded) && dragAmount > 0f) {
            setDragRemainder(dragRemainder, getDragRemainder(dragRemainder) + dragAmount)
            // Example: drags of 10, 8 and 7 px add up to 25, which passes 24 and opens the shade.
            if (getDragRemainder(dragRemainder) >= 24f) {
                setFilterExpanded(filterExpanded, true)
                // Reset after toggling so the same gesture must travel another 24 px to toggle
                // back.
                setDragRemainder(dragRemainder, 0f)
            }
        } else if (getFilterExpanded(filterExpanded) && dragAmount < 0f) {
            setDragRemainder(dragRemainder, getDragRemainder(dragRemainder) + -dragAmount)
            if (getDragRemainder(dragRemainder) >= 24f) {
                setFilterExpanded(filterExpanded, false)
                setDragRemainder(dragRemainder, 0f)
            }
        } else {
            // A drag away from the opposite state discards progress instead of carrying it over.
            setDragRemainder(dragRemainder, 0f)
        }
    }
}
