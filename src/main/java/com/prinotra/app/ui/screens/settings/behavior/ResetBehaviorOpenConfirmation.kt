/*
 * Callback that only sets the shared pending-confirmation flag back to false, without calling any
 * other action.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ResetBehaviorOpenConfirmation(
    private val behaviorOpenConfirmationPending: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            behaviorOpenConfirmationPending.value = false
    }

}
