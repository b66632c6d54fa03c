package com.prinotra.app.ui.screens.feed

/**
 * Reducer that writes the given list into selectedChannelIds, replacing it wholesale.
 */
private class ExtendedOrBlockSetModes(private val values: List<String>) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedChannelIds = values)
}
