/*
 * Moves a non-system rule one place up and hands the swapped list to the update callback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class MoveRuleUp(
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
        // index > 0 skips both the first rule and a missing one (-1), and a system rule directly
        // above also blocks the swap, so a user rule cannot jump over it.
        if (index > 0 && specificBehaviorRules[index - 1].id !in systemSpecificBehaviorRuleIds) {
            onUpdateSpecificBehaviorRules(specificBehaviorRules.swap(index, index - 1))
        }
    }
}
