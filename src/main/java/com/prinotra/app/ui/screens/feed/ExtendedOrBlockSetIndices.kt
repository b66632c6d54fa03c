package com.prinotra.app.ui.screens.feed

/**
 * Reducer that replaces selectedPriorities wholesale, without checking the entries.
 */
private class ExtendedOrBlockSetIndices(private val indices: List<Int>) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedPriorities = indices)
}
