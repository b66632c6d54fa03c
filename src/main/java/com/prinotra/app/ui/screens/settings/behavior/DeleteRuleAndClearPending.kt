/*
 * Deletes the rule with the given id, then clears the pending-delete marker in the same callback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class DeleteRuleAndClearPending(
    private val onUpdateSpecificBehaviorRules: (List<SpecificBehaviorRule>) -> Unit,
    private val specificBehaviorRules: List<SpecificBehaviorRule>,
    private val ruleId: String,
    private val pendingDeleteRuleId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // filterNot puts every rule except those with this id into a new list, and an unknown id
        // still triggers an update that carries all the rules.
        onUpdateSpecificBehaviorRules(specificBehaviorRules.filterNot { rule -> rule.id == ruleId })
        pendingDeleteRuleId.value = null
    }
}
