package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

/**
 * Hides the mandatory update insist screen for the current session.
 */
internal class InsistDismissAction(
    private val insistUpdateDismissedThisSession: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only session state changes; nothing is persisted, so the screen can return on the next
        // launch.
        insistUpdateDismissedThisSession.value = true
    }
}
