/*
 * Opens the channel-ID picker by setting its shared visibility state to true, which triggers
 * recomposition.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class ShowChannelIdPickerAction(
    private val isChannelIdPickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isChannelIdPickerVisible.value = true
    }
}
