/*
 * Flips the show-selected-only flag. The function object and the plain function below both negate
 * a MutableState<Boolean> in the same way.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleShowSelectedOnly(
    private val showSelectedOnly: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val state = showSelectedOnly
        state.value = state.value.not()
    }
}

internal fun toggleShowSelectedOnly(showSelectedOnlyState: MutableState<Boolean>) {
    showSelectedOnlyState.value = !showSelectedOnlyState.value
}
