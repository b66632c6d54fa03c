/*
 * Creates a new Compose text state on every invocation, starting as an empty query.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AppPickerQueryState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
