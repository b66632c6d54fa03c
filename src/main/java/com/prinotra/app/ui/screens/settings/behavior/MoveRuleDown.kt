/*
 * Moves a non-system rule one place down and hands the swapped list to the update callback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class MoveRuleDown(
    private val systemSpecificBehaviorRuleIds: Set<String>,
    private val specificBehaviorRules: List<SpecificBehaviorRule>,
    private val onUpdateSpecificBehaviorRules: (List<SpecificBehaviorRule>) -> Unit,
) : (SpecificBehaviorRule) -> Unit {
    override fun invoke(
        rule: SpecificBehaviorRule,
    ) {
        // System rules keep their position and are never swapped with.
        if (rule.id in systemSpecificBehaviorRuleIds) return
        val index = specificBehaviorRules.indexOfFirst { it.id == rule.id }
        // Skips a missing rule (index -1), the last rule and any rule with a system rule just
        // below it, so with three rules only indices 0 and 1 can move.
        if (index in 0 until specificBehaviorRules.lastIndex && specificBehaviorRules[index + 1].id !in systemSpecificBehaviorRuleIds) {
            onUpdateSpecificBehaviorRules(specificBehaviorRules.swap(index, index + 1))
        }
    }
}
