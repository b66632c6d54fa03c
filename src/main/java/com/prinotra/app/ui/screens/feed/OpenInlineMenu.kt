/*
 * Callback that opens the inline menu by setting the shared flag to true.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class OpenInlineMenu(
    private val isInlineMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isInlineMenuExpanded.value = true
    }
}
