/*
 * Moves the linking wizard to the complete-receive-request step, first clearing any join error and
 * completion payload so the new step starts without leftovers from an earlier attempt.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState

internal class CompleteReceiveRequestAction(
    private val joinErrorMessageState: MutableState<String?>,
    private val completionPayloadState: MutableState<String?>,
    private val wizardStepState: MutableState<LinkingWizardStep>
) : () -> Unit {
    override fun invoke() {
        writeJoinErrorMessage(joinErrorMessageState, null)
        writeCompletionPayload(completionPayloadState, null)
        writeWizardStep(wizardStepState, LinkingWizardStep.CompleteReceiveRequest)
    }
}
