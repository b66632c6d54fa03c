/*
 * Inverts the skip-outbound filter flag each call; force-outbound is left alone, so both may be
 * true.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleSkipOutbound(
    private val specificFilterSkipOutbound: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        specificFilterSkipOutbound.value = !specificFilterSkipOutbound.value
    }
}
