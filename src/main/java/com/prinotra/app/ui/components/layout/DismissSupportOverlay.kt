/*
 * When invoked, clears the shared overlay state to None, so no overlay remains open.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class DismissSupportOverlay(
    private val overlay: MutableState<OverlayScreen>
) : () -> Unit {
    override fun invoke() {
        overlay.value = OverlayScreen.None
    }
}
