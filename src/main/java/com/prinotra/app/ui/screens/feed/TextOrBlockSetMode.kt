package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

/**
 * State reducer that replaces only titleFilterMode, leaving other fields untouched.
 */
private class TextOrBlockSetMode(private val nextMode: TextMatchMode) :
    (TextOrBlockState) -> TextOrBlockState {
    override fun invoke(it: TextOrBlockState) = it.copy(titleFilterMode = nextMode)
}
