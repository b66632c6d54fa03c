/*
 * Used as a no-argument callback, clears the shared expanded flag to close the inline menu.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class CollapseInlineMenu(
    private val isInlineMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isInlineMenuExpanded.value = false
    }
}
