/*
 * Only ever sets the first-confirmation flag to true; nothing here clears it.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState

internal class ShowFirstConfirmationAction(
    private val showFirstConfirmationState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        writeShowFirstConfirmation(showFirstConfirmationState, true)
    }
}
