package com.prinotra.app.ui.screens.feed

/**
 * Reducer that replaces selectedOriginDeviceIds wholesale with the given list.
 */
private class ExtendedOrBlockSetValuesFour(private val values: List<String>) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedOriginDeviceIds = values)
}
