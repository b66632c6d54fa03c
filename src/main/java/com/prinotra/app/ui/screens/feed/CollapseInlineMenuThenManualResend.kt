/*
 * Clears the inline menu's expanded flag before calling onManualResend, so the menu closes even if
 * that call throws.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class CollapseInlineMenuThenManualResend(
    private val onManualResend: () -> Unit,
    private val isInlineMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isInlineMenuExpanded.value = false
        onManualResend()
    }
}
