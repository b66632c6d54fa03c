/*
 * Each call creates a new MutableState<Boolean> that starts at false, so every caller gets its own
 * independent flag.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BehaviorOpenConfirmationPendingState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(value = false)
}
