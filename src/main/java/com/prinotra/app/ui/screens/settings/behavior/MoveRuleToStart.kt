/*
 * Asks moveRuleToStart for a reordered list, passing the system rule ids, and forwards the list to
 * the update callback only when one comes back.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class MoveRuleToStart(
    private val specificBehaviorRules: List<SpecificBehaviorRule>,
    private val systemSpecificBehaviorRuleIds: Set<String>,
    private val onUpdateSpecificBehaviorRules: (List<SpecificBehaviorRule>) -> Unit,
) : (SpecificBehaviorRule) -> Unit {
    override fun invoke(rule: SpecificBehaviorRule) {
        // A null result means the update callback is not called at all.
        moveRuleToStart(
            rules = specificBehaviorRules,
            ruleId = rule.id,
            systemRuleIds = systemSpecificBehaviorRuleIds,
        )?.let(onUpdateSpecificBehaviorRules)
    }
}
