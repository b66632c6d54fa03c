/*
 * A no-argument callback that replaces whatever overlay is showing with the Support overlay.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class OpenSupportOverlayAction(
    private val overlay: MutableState<OverlayScreen>
) : () -> Unit {
    override fun invoke() {
        overlay.value = OverlayScreen.Support
    }
}
