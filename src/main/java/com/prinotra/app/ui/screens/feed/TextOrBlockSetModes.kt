package com.prinotra.app.ui.screens.feed

/**
 * State reducer that replaces the whole titleAndFilterModes list, not appending.
 */
private class TextOrBlockSetModes(private val nextModes: List<String>) :
    (TextOrBlockState) -> TextOrBlockState {
    override fun invoke(it: TextOrBlockState) = it.copy(titleAndFilterModes = nextModes)
}
