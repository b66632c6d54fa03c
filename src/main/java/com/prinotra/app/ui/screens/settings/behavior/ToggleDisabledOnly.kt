/*
 * Flips the disabled-only filter and, when it turns on, clears enabled-only, so after it runs the
 * two are never both true.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleDisabledOnly(
    private val specificFilterDisabledOnly: MutableState<Boolean>,
    private val specificFilterEnabledOnly: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        specificFilterDisabledOnly.value = !specificFilterDisabledOnly.value
        if (specificFilterDisabledOnly.value) specificFilterEnabledOnly.value = false
    }
}
