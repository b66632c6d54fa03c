/*
 * Sets the outbound device name to the system device name given at construction, writing it to UI
 * state and then to the linking preferences.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import com.prinotra.app.preferences.LinkingPreferenceProvider

internal class UseSystemDeviceNameAction(
    private val systemDeviceName: String,
    private val linkingPreferenceProvider: LinkingPreferenceProvider,
    private val outboundDeviceNameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        writeOutboundDeviceName(outboundDeviceNameState, systemDeviceName)
        linkingPreferenceProvider.setOutboundDeviceName(systemDeviceName)
    }
}
