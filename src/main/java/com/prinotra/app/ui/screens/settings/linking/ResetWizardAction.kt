/*
 * Returns the wizard to None and clears the completion payload, leaving the join request payload
 * and join error as they are.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState

internal class ResetWizardAction(
    private val completionPayloadState: MutableState<String?>,
    private val wizardStepState: MutableState<LinkingWizardStep>
) : () -> Unit {
    override fun invoke() {
        writeCompletionPayload(completionPayloadState, null)
        writeWizardStep(wizardStepState, LinkingWizardStep.None)
    }
}
