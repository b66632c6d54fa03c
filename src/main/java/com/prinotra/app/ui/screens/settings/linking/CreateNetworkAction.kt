/*
 * Creates a new network and makes it current. It first returns the wizard to None and clears the
 * join request payload, the completion payload and both error messages. It then asks the
 * repository for new credentials and publishes them to the credentials state. Finally it shows a
 * localized status message and starts broker bootstrap registration with the same credentials.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.linking.NetworkCredentialsRepository

internal class CreateNetworkAction(
    private val repository: NetworkCredentialsRepository,
    private val resolveText: (String, String) -> String,
    private val triggerBrokerBootstrapRegistration: (NetworkCredentials) -> Unit,
    private val wizardStepState: MutableState<LinkingWizardStep>,
    private val joinRequestPayloadState: MutableState<String>,
    private val completionPayloadState: MutableState<String?>,
    private val joinErrorMessageState: MutableState<String?>,
    private val brokerBootstrapErrorMessageState: MutableState<String?>,
    private val credentialsState: MutableState<NetworkCredentials?>,
    private val linkingStatusMessageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        writeWizardStep(wizardStepState, LinkingWizardStep.None)
        writeJoinRequestPayload(joinRequestPayloadState, "")
        writeCompletionPayload(completionPayloadState, null)
        writeJoinErrorMessage(joinErrorMessageState, null)
        writeBrokerBootstrapErrorMessage(brokerBootstrapErrorMessageState, null)
        val created = repository.create()
        writeCredentials(credentialsState, created)
        writeLinkingStatusMessage(
            linkingStatusMessageState,
            resolveText(
                "app.settings.linking.status.created_new",
                "New network created. You can now add another device from this screen."
            )
        )
        // This runs last, so an error that registration writes into the bootstrap error state is
        // not wiped by the clearing at the start of this call.
        triggerBrokerBootstrapRegistration(created)
    }
}
