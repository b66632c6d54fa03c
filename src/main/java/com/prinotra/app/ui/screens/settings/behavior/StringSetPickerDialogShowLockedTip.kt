/*
 * Each call creates a new Compose boolean state that starts false; this object does not remember
 * it across recompositions.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StringSetPickerDialogShowLockedTip : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
