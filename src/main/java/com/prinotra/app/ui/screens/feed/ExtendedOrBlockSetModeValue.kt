package com.prinotra.app.ui.screens.feed

/**
 * Reducer that sets selectedGroupingMode only; selectedActionMode and selectedActionLabels are untouched.
 */
private class ExtendedOrBlockSetModeValue(private val mode: String) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedGroupingMode = mode)
}
