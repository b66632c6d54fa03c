package com.prinotra.app.ui.screens.feed

/**
 * Reducer that replaces selectedCategories wholesale; selectedAppPackages stays as it was.
 */
private class ExtendedOrBlockSetOtherValues(private val values: List<String>) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedCategories = values)
}
