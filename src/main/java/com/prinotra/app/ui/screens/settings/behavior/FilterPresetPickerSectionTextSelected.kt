/*
 * Creates a new Compose boolean state initialised to false on every call, so each caller gets its
 * own instance.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal object FilterPresetPickerSectionTextSelected : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
}
