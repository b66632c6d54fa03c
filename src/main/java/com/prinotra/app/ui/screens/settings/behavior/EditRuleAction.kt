/*
 * Wraps an edit callback and one rule into a no-argument action that passes that same rule on
 * every invoke.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class EditRuleAction(
    private val onEdit: (SpecificBehaviorRule) -> Unit,
    private val rule: SpecificBehaviorRule
) : () -> Unit {
    override fun invoke() {
        onEdit(rule)
    }
}
