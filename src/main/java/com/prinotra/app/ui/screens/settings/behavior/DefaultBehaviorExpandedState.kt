/*
 * Creates a fresh Compose state holder for the expanded flag, starting collapsed, and each call
 * returns a separate instance.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DefaultBehaviorExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
