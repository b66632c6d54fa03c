/*
 * A callback that flips the hide-system-packages flag in shared state on each call.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class ToggleHideSystemPackages(
    private val hideSystemPackagesState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        hideSystemPackagesState.value = !hideSystemPackagesState.value
    }
}
