/*
 * Resets the shared pending-delete rule id to null, so that no rule stays marked for deletion.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ClearPendingDelete(
    private val pendingDeleteRuleId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteRuleId.value = null
    }
}
