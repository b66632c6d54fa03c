/*
 * Zeroes the accumulated drag distance when a vertical drag is cancelled, so the next gesture
 * starts from nothing.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class DragCancelReset(
    private val dragRemainder: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        dragRemainder.value = 0f
    }
}
