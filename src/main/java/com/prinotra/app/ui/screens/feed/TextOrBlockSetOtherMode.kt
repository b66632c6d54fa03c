package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

/**
 * State reducer that replaces only textFilterMode; titleFilterMode keeps its current setting.
 */
private class TextOrBlockSetOtherMode(private val nextMode: TextMatchMode) :
    (TextOrBlockState) -> TextOrBlockState {
    override fun invoke(it: TextOrBlockState) = it.copy(textFilterMode = nextMode)
}
