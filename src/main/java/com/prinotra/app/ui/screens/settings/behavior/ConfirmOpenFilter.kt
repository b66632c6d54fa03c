/*
 * Confirms opening a filter preset by first clearing the stored confirmation preset name to null,
 * then passing its own presetName to onOpenFilter.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ConfirmOpenFilter(private val onOpenFilter: (String) -> Unit, private val presetName: String, private val filterOpenConfirmationPresetName: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        setFilterOpenConfirmationPresetName(filterOpenConfirmationPresetName, null)
        onOpenFilter(presetName)
    }
}
