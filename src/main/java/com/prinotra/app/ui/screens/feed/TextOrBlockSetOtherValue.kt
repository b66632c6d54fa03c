package com.prinotra.app.ui.screens.feed

/**
 * State reducer that replaces only textFilterValue, leaving titleFilterValue as is.
 */
private class TextOrBlockSetOtherValue(private val nextValue: String) :
    (TextOrBlockState) -> TextOrBlockState {
    override fun invoke(it: TextOrBlockState) = it.copy(textFilterValue = nextValue)
}
