/*
 * Sets the captured overlay state to OverlayScreen.None each time it is invoked.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class CloseOverlay(
    private val overlay: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        overlay.value = OverlayScreen.None
    }
}
