/*
 * Clears the pending open-filter confirmation by writing null as the preset name through
 * setFilterOpenConfirmationPresetName.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ClearFilterConfirmation(private val filterOpenConfirmationPresetName: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        setFilterOpenConfirmationPresetName(filterOpenConfirmationPresetName, null)
    }
}
