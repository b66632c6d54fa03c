/*
 * Mirror of the disabled-only toggle: flips enabled-only and, only when the result is true, resets
 * disabled-only; turning it off leaves disabled-only as it was.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleEnabledOnly(
    private val specificFilterEnabledOnly: MutableState<Boolean>,
    private val specificFilterDisabledOnly: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        specificFilterEnabledOnly.value = !specificFilterEnabledOnly.value
        // "Enabled only" and "disabled only" exclude each other
        if (specificFilterEnabledOnly.value) specificFilterDisabledOnly.value = false
    }
}
