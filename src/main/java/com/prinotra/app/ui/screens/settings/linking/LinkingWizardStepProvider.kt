/*
 * Invoking this object creates a new Compose state that starts at LinkingWizardStep.None, so each
 * call gets its own independent state.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LinkingWizardStepProvider : () -> MutableState<LinkingWizardStep> {
    override fun invoke(): MutableState<LinkingWizardStep> =
        mutableStateOf(LinkingWizardStep.None)
}
