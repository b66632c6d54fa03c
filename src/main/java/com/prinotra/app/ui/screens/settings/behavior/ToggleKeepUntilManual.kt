/*
 * Inverts the keep-until-manual filter flag on each call, with no effect on any other filter
 * state.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleKeepUntilManual(
    private val specificFilterKeepUntilManual: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        specificFilterKeepUntilManual.value = !specificFilterKeepUntilManual.value
    }
}
