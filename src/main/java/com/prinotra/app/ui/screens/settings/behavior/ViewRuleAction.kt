/*
 * Binds a rule to a view callback; invoking it passes the whole rule, not only its id.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class ViewRuleAction(
    private val onView: (SpecificBehaviorRule) -> Unit,
    private val rule: SpecificBehaviorRule,
) {
    operator fun invoke() {
        onView(rule)
    }
}
