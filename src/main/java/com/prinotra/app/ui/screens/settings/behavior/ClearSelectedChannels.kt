/*
 * Callable that empties the shared selected-channel list, leaving observers with no selection.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ClearSelectedChannels(private val selectedChannelIds: MutableState<List<String>>) : () -> Unit {
	override fun invoke() {
		selectedChannelIds.value = emptyList()
	}
}
