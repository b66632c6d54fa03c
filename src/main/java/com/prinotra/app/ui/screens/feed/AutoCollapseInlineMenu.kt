package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Closes an open inline menu again after three seconds.
private suspend fun autoCollapseInlineMenu(
    isInlineMenuExpanded: MutableState<Boolean>
) {
    // A closed menu returns at once; cancelling during the delay leaves the menu open.
    if (isInlineMenuExpanded.value) {
        delay(3000L)
        isInlineMenuExpanded.value = false
    }
}
