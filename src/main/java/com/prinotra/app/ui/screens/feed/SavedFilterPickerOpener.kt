/*
 * Shows the saved filter picker by setting its visibility flag; repeated calls simply leave the
 * flag true.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class SavedFilterPickerOpener(
    private val savedFilterPickerVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        savedFilterPickerVisible.value = true
    }
}
