package com.prinotra.app.ui.screens.feed

/**
 * State reducer that replaces the whole titleAndFilterValues list, not appending.
 */
private class TextOrBlockSetValues(private val nextValues: List<String>) :
    (TextOrBlockState) -> TextOrBlockState {
    override fun invoke(it: TextOrBlockState) = it.copy(titleAndFilterValues = nextValues)
}
