package com.prinotra.app.ui.screens.feed

/**
 * Reducer that replaces selectedOrigins wholesale with the given list.
 */
private class ExtendedOrBlockSetValuesThree(private val values: List<String>) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedOrigins = values)
}
