/*
 * A callback that inverts the show-selected-only flag in shared state each time it is called.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class ToggleShowSelectedOnly(
    private val showSelectedOnlyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSelectedOnlyState.value = !showSelectedOnlyState.value
    }
}
