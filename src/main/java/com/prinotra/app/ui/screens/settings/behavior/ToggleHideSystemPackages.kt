/*
 * Flips the hide-system-packages flag held in shared state each time it is invoked.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleHideSystemPackages(
    private val hideSystemPackages: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val state = hideSystemPackages
        state.value = state.value.not()
    }
}
