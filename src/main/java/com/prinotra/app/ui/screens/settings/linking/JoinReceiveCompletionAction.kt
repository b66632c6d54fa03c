/*
 * Clears any join error and moves the wizard to the join-receive-completion step, leaving the
 * completion payload and request payload as they are.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState

internal class JoinReceiveCompletionAction(
    private val joinErrorMessageState: MutableState<String?>,
    private val wizardStepState: MutableState<LinkingWizardStep>
) : () -> Unit {
    override fun invoke() {
        writeJoinErrorMessage(joinErrorMessageState, null)
        writeWizardStep(wizardStepState, LinkingWizardStep.JoinReceiveCompletion)
    }
}
