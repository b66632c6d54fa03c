/*
 * Restores the network id recorded by NetworkIdChange, saving the restored credentials and then
 * clearing the undo value so that a second undo does nothing.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.linking.NetworkCredentialsRepository

internal class UndoDebugNetworkIdAction(
    private val repository: NetworkCredentialsRepository,
    private val debugNetworkIdUndoPreviousState: MutableState<String?>,
    private val credentialsState: MutableState<NetworkCredentials?>
) : () -> Unit {
    override fun invoke() {
        // Returns early if there is no recorded id or no current credentials; in the second case
        // the recorded id is kept.
        val previousNetworkId = readDebugNetworkIdUndoPrevious(debugNetworkIdUndoPreviousState) ?: return
        val current = readCredentials(credentialsState) ?: return
        val restored = current.copy(networkId = previousNetworkId)
        repository.save(restored)
        writeCredentials(credentialsState, restored)
        writeDebugNetworkIdUndoPrevious(debugNetworkIdUndoPreviousState, null)
    }
}
