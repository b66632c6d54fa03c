/*
 * Supplies a fresh Compose boolean state, starting false, each time the object is invoked.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal object FilterPresetPickerSectionStateSelected : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
}
