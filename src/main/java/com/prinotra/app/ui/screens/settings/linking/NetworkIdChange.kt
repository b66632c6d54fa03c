/*
 * Replaces the network id of the current credentials, saves them through the repository and
 * updates the credentials state, keeping the replaced id for UndoDebugNetworkIdAction.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.linking.NetworkCredentialsRepository

internal class NetworkIdChange(
    private val repository: NetworkCredentialsRepository,
    private val credentialsState: MutableState<NetworkCredentials?>,
    private val debugNetworkIdUndoPreviousState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(newNetworkId: String) {
        val previous = readCredentials(credentialsState)
        // Without current credentials nothing is saved or recorded. Otherwise each call overwrites
        // the undo value, so only the most recent id change can be undone.
        if (previous != null) {
            val previousNetworkId = previous.networkId
            val updated = previous.copy(networkId = newNetworkId)
            repository.save(updated)
            writeCredentials(credentialsState, updated)
            // Remember the old id so the change can be undone
            writeDebugNetworkIdUndoPrevious(debugNetworkIdUndoPreviousState, previousNetworkId)
        }
    }
}
