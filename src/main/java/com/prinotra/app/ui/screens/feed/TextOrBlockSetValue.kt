package com.prinotra.app.ui.screens.feed

/**
 * State reducer that replaces only titleFilterValue, leaving other fields untouched.
 */
private class TextOrBlockSetValue(private val nextValue: String) :
    (TextOrBlockState) -> TextOrBlockState {
    override fun invoke(it: TextOrBlockState) = it.copy(titleFilterValue = nextValue)
}
