package com.prinotra.app.ui.screens.feed

/**
 * State reducer that replaces the whole textAndFilterValues list, not appending.
 */
private class TextOrBlockSetOtherValues(private val nextValues: List<String>) :
    (TextOrBlockState) -> TextOrBlockState {
    override fun invoke(it: TextOrBlockState) = it.copy(textAndFilterValues = nextValues)
}
