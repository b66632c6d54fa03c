/*
 * Opens the action-label picker by setting its shared visibility state to true, which triggers
 * recomposition.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class ShowActionLabelPickerAction(
    private val isActionLabelPickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isActionLabelPickerVisible.value = true
    }
}
