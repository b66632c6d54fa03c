/*
 * Five linking wizard steps; None is the value new state starts with.
 */
package com.prinotra.app.ui.screens.settings.linking

internal enum class LinkingWizardStep {
    None,
    JoinShowRequest,
    JoinReceiveCompletion,
    CompleteReceiveRequest,
    CompleteShowCompletion
}
