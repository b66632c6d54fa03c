/*
 * Opens rule creation by setting the shared isCreatingRule state to true. The owner of that state
 * resets it.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ShowCreateRuleAction(
    private val isCreatingRule: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isCreatingRule.value = true
    }
}
