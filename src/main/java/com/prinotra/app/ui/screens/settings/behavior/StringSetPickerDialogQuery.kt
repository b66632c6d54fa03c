/*
 * Each call creates a new Compose string state that starts empty, so callers never share one
 * holder.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StringSetPickerDialogQuery : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
