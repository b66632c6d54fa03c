/*
 * Opens a rule for viewing by storing its id in viewingRuleId; unlike edit and delete, system
 * rules are not excluded.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class ViewSpecificRule(
    private val viewingRuleId: MutableState<String?>,
) : (SpecificBehaviorRule) -> Unit {
    override fun invoke(rule: SpecificBehaviorRule) {
        viewingRuleId.value = rule.id
    }
}
