package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

/**
 * Callback that writes the skip-outbound switch value into the shared state holder.
 */
internal class SkipOutboundToggle(
    private val skipOutboundDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        writeSkipOutbound(skipOutboundDelegate, value)
    }
}
