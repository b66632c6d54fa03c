/*
 * Forwards each Boolean passed to invoke into writeForceOutbound on the held MutableState, for use
 * as a change callback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ForceOutboundToggle(
    private val forceOutboundDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        writeForceOutbound(forceOutboundDelegate, value)
    }
}
