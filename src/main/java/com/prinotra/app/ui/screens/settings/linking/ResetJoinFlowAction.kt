/*
 * Abandons the join flow by returning the wizard to None, emptying the request payload and
 * clearing the completion payload and join error. Unlike CreateNetworkAction, it leaves the
 * credentials and the broker bootstrap error alone.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState

internal class ResetJoinFlowAction(
    private val wizardStepState: MutableState<LinkingWizardStep>,
    private val joinRequestPayloadState: MutableState<String>,
    private val completionPayloadState: MutableState<String?>,
    private val joinErrorMessageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        writeWizardStep(wizardStepState, LinkingWizardStep.None)
        writeJoinRequestPayload(joinRequestPayloadState, "")
        writeCompletionPayload(completionPayloadState, null)
        writeJoinErrorMessage(joinErrorMessageState, null)
    }
}
