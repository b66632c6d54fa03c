/*
 * Opens the origin-device picker by setting its shared visibility state to true, which triggers
 * recomposition.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class ShowOriginDevicePickerAction(
    private val isOriginDevicePickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isOriginDevicePickerVisible.value = true
    }
}
