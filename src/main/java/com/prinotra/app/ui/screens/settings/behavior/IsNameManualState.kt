/*
 * Each call creates a new MutableState<Boolean> starting at false, so every caller gets its own
 * flag.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IsNameManualState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(value = false)
}
