/*
 * Creates a new Compose Boolean state starting at false on every invocation, for the
 * hide-system-packages toggle.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AppPickerHideSystemPackagesState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
