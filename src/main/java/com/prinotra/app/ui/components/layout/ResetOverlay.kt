/*
 * Sets the captured overlay state back to OverlayScreen.None each time it is called.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ResetOverlay(
    private val overlay: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        overlay.value = OverlayScreen.None
    }
}
