/*
 * Writes OverlayScreen.None into the shared overlay state each time it is called.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class DismissOverlay(
    private val overlay: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        overlay.value = OverlayScreen.None
    }
}
