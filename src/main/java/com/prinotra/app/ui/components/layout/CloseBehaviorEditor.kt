/*
 * Sets the Boolean state to false, then the overlay state to OverlayScreen.None, in that order, on
 * every call.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class CloseBehaviorEditor(
    private val behaviorEditorFromFilter: MutableState<Boolean>,
    private val overlay: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        behaviorEditorFromFilter.value = false
        overlay.value = OverlayScreen.None
    }
}
