/*
 * Opens the Backup overlay by writing it into the shared overlay state.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ShowBackupOverlayAction(
    private val overlayDelegate: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        overlayDelegate.value = OverlayScreen.Backup
    }
}
