/*
 * Starts a join request by clearing the join error and completion payload, building a fresh
 * request payload from the context and storing it, and then switching the wizard to the
 * show-request step.
 */
package com.prinotra.app.ui.screens.settings.linking

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prinotra.app.data.linking.createJoinRequestPayload

internal class CreateJoinRequestAction(
    private val context: Context,
    private val joinErrorMessageState: MutableState<String?>,
    private val completionPayloadState: MutableState<String?>,
    private val joinRequestPayloadState: MutableState<String>,
    private val wizardStepState: MutableState<LinkingWizardStep>
) : () -> Unit {
    override fun invoke() {
        writeJoinErrorMessage(joinErrorMessageState, null)
        writeCompletionPayload(completionPayloadState, null)
        // Each call builds a new payload and overwrites the one stored before.
        writeJoinRequestPayload(joinRequestPayloadState, createJoinRequestPayload(context))
        writeWizardStep(wizardStepState, LinkingWizardStep.JoinShowRequest)
    }
}
