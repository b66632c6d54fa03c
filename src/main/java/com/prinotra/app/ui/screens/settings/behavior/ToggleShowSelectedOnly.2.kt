package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

/**
 * Flips the flag, so two calls restore the original value.
 */
internal fun toggleShowSelectedOnly(showSelectedOnlyState: MutableState<Boolean>) {
    showSelectedOnlyState.value = !showSelectedOnlyState.value
}
