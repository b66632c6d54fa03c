package com.prinotra.app.ui.screens.feed

/**
 * Reducer that replaces the selectedAppPackages list of an extended block wholesale.
 */
private class ExtendedOrBlockSetValues(private val values: List<String>) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedAppPackages = values)
}
