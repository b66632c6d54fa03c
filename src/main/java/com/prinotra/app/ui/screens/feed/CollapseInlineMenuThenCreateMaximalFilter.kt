/*
 * Clears the inline menu's expanded flag before calling onCreateMaximalFilter, so the menu stays
 * closed even if that call throws.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class CollapseInlineMenuThenCreateMaximalFilter(
    private val onCreateMaximalFilter: () -> Unit,
    private val isInlineMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isInlineMenuExpanded.value = false
        onCreateMaximalFilter()
    }
}
