/*
 * Each call creates a new nullable String state starting at null, the same value
 * ClearFilterConfirmation and ConfirmOpenFilter write back.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FilterOpenConfirmationPresetNameState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(value = null)
}
