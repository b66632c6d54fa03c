/*
 * Flips the shared showSelectedOnly flag on each call, so two calls restore the original value.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class StringSetPickerToggleFilter(
    private val showSelectedOnly: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val current = showSelectedOnly.value
        showSelectedOnly.value = !current
    }
}
