/*
 * Opens the Language overlay by setting the shared overlay state on each call.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ShowLanguageOverlayAction(
    private val overlayDelegate: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        overlayDelegate.value = OverlayScreen.Language
    }
}
