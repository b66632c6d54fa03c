/*
 * Stores the id of a rule the user asked to delete in pendingDeleteRuleId, for readers of that
 * state to act on.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class RequestDeleteSpecificRule(
    private val systemSpecificBehaviorRuleIds: Set<String>,
    private val pendingDeleteRuleId: MutableState<String?>,
) : (SpecificBehaviorRule) -> Unit {
    override fun invoke(rule: SpecificBehaviorRule) {
        // System rule ids are skipped, so any earlier pending id stays as it was.
        if (rule.id !in systemSpecificBehaviorRuleIds) {
            pendingDeleteRuleId.value = rule.id
        }
    }
}
