/*
 * Each call creates a fresh Compose integer state starting at 8; mutableIntStateOf stores the
 * value without boxing.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object CountdownSecondsState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(8)
}
