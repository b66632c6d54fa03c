/*
 * Shows the restore-default-presets dialog by setting the shared visibility state to true. Hiding
 * the dialog is left to whoever owns that state.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ShowRestoreDefaultPresetsDialogAction(
    private val isRestoreDefaultPresetsDialogVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isRestoreDefaultPresetsDialogVisible.value = true
    }
}
