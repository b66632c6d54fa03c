/*
 * Moves a specific behavior rule to the end of the list and reports the new order. The rule list
 * and the system rule IDs are captured when the action is built, and each call works on that
 * captured list.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class MoveRuleToEndAction(
    private val specificBehaviorRules: List<SpecificBehaviorRule>,
    private val systemSpecificBehaviorRuleIds: Set<String>,
    private val onUpdateSpecificBehaviorRules: (List<SpecificBehaviorRule>) -> Unit
) : (SpecificBehaviorRule) -> Unit {
    override fun invoke(rule: SpecificBehaviorRule) {
        // Only the rule's id is passed on. A null result from moveRuleToEnd skips
        // onUpdateSpecificBehaviorRules entirely.
        moveRuleToEnd(specificBehaviorRules, rule.id, systemSpecificBehaviorRuleIds)?.let { reordered ->
            onUpdateSpecificBehaviorRules(reordered)
        }
    }
}
