/*
 * Callable that sets the shared channel-ID picker visibility flag to true and never lowers it.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ShowChannelIdPicker(private val isChannelIdPickerVisible: MutableState<Boolean>) : () -> Unit {
	override fun invoke() {
		isChannelIdPickerVisible.value = true
	}
}
