/*
 * Saves an outbound device name to UI state and to linking preferences exactly as given. Unlike
 * IncludeDeviceNameToggle, it applies no blank check.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import com.prinotra.app.preferences.LinkingPreferenceProvider

internal class OutboundDeviceNameChange(
    private val linkingPreferenceProvider: LinkingPreferenceProvider,
    private val outboundDeviceNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(name: String) {
        writeOutboundDeviceName(outboundDeviceNameState, name)
        linkingPreferenceProvider.setOutboundDeviceName(name)
    }
}
