/*
 * Accepts a selected rule and does nothing with it, so it can serve as a do-nothing handler.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal object IgnoreRuleSelection : (SpecificBehaviorRule) -> Unit {
    override fun invoke(rule: SpecificBehaviorRule) = Unit
}
