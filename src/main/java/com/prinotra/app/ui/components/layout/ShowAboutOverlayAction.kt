/*
 * Opens the About overlay by setting the shared overlay state when invoked.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ShowAboutOverlayAction(
    private val overlayDelegate: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        overlayDelegate.value = OverlayScreen.About
    }
}
