/*
 * Clears the inline menu's expanded flag, then runs onClick, so the menu closes even if onClick
 * throws.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class CollapseInlineMenuThenClick(
    private val onClick: () -> Unit,
    private val isInlineMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isInlineMenuExpanded.value = false
        onClick()
    }
}
