/*
 * Returns the linking flow to its starting point by clearing stored credentials and resetting each
 * shared state holder passed in. The holders are the same MutableState objects the screen reads,
 * so one invoke updates them all together.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.linking.NetworkCredentialsRepository

internal class ResetLinkingState(
    private val repository: NetworkCredentialsRepository,
    private val credentials: MutableState<NetworkCredentials?>,
    private val wizardStep: MutableState<LinkingWizardStep>,
    private val joinRequestPayload: MutableState<String>,
    private val completionPayload: MutableState<String?>,
    private val brokerBootstrapErrorMessage: MutableState<String?>,
    private val linkingStatusMessage: MutableState<String?>,
) {
    operator fun invoke() {
        // The store is cleared before the in-memory credentials are nulled, so both end up empty
        // after the call.
        repository.clear()
        credentials.value = null
        wizardStep.value = LinkingWizardStep.None
        joinRequestPayload.value = ""
        completionPayload.value = null
        brokerBootstrapErrorMessage.value = null
        linkingStatusMessage.value = null
    }
}
