/*
 * Turns inclusion of the device name on or off, saving the choice both to UI state and to the
 * linking preferences.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import com.prinotra.app.preferences.LinkingPreferenceProvider

internal class IncludeDeviceNameToggle(
    private val linkingPreferenceProvider: LinkingPreferenceProvider,
    private val systemDeviceName: String,
    private val includeDeviceNameState: MutableState<Boolean>,
    private val outboundDeviceNameState: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        writeIncludeDeviceName(includeDeviceNameState, enabled)
        linkingPreferenceProvider.setIncludeDeviceName(enabled)
        // Fall back to the system device name when enabling without a name set
        if (enabled && readOutboundDeviceName(outboundDeviceNameState).isBlank()) {
            // For example, enabling while the name is "  " stores the system device name in both
            // state and preferences, while disabling never touches the name.
            writeOutboundDeviceName(outboundDeviceNameState, systemDeviceName)
            linkingPreferenceProvider.setOutboundDeviceName(systemDeviceName)
        }
    }
}
