package com.prinotra.app.ui.screens.feed

/**
 * Reducer that replaces otherValues wholesale; values stays as it was.
 */
private class ExtendedOrBlockSetOtherValues(private val values: List<String>) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedCategories = values)
}
