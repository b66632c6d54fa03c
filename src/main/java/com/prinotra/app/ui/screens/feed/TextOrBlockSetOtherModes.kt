package com.prinotra.app.ui.screens.feed

/**
 * State reducer that replaces the whole textAndFilterModes list, not appending.
 */
private class TextOrBlockSetOtherModes(private val nextModes: List<String>) :
    (TextOrBlockState) -> TextOrBlockState {
    override fun invoke(it: TextOrBlockState) = it.copy(textAndFilterModes = nextModes)
}
