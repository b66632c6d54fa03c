/*
 * Creates a new overlay state starting at OverlayScreen.None on every call, with no instance
 * shared between calls.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OverlayInitializer : () -> MutableState<OverlayScreen> {
    override fun invoke(): MutableState<OverlayScreen> {
        return mutableStateOf(OverlayScreen.None)
    }
}
