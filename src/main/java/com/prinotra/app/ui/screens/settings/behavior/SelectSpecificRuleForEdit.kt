/*
 * Opens a rule for editing by storing its id in editingRuleId; ids found in
 * systemSpecificBehaviorRuleIds are ignored, leaving any current value unchanged.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class SelectSpecificRuleForEdit(
    private val systemSpecificBehaviorRuleIds: Set<String>,
    private val editingRuleId: MutableState<String?>,
) : (SpecificBehaviorRule) -> Unit {
    override fun invoke(rule: SpecificBehaviorRule) {
        if (rule.id !in systemSpecificBehaviorRuleIds) {
            editingRuleId.value = rule.id
        }
    }
}
