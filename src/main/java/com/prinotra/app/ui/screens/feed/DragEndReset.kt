/*
 * Zeroes the accumulated drag distance when a vertical drag ends, so leftover movement never
 * carries into the next gesture.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class DragEndReset(
    private val dragRemainder: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        dragRemainder.value = 0f
    }
}
