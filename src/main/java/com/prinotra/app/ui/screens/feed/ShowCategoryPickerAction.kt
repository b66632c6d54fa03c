/*
 * Opens the category picker by setting its shared visibility state to true, which triggers
 * recomposition.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class ShowCategoryPickerAction(
    private val isCategoryPickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isCategoryPickerVisible.value = true
    }
}
