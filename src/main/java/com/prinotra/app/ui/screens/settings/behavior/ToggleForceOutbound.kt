/*
 * Flips the force-outbound filter on each call; the skip-outbound flag is not touched, so both can
 * be set.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleForceOutbound(
    private val specificFilterForceOutbound: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        specificFilterForceOutbound.value = !specificFilterForceOutbound.value
    }
}
