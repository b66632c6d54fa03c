/*
 * A no-argument callback that replaces whatever overlay is showing with the Retention overlay.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class OpenRetentionOverlayAction(
    private val overlay: MutableState<OverlayScreen>
) : () -> Unit {
    override fun invoke() {
        overlay.value = OverlayScreen.Retention
    }
}
