/*
 * Toggles one rule's id in the shared expandedCardIds set, choosing add or remove from the
 * isExpanded value captured at construction.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class ToggleRuleExpanded(
    private val isExpanded: Boolean,
    private val rule: SpecificBehaviorRule,
    private val expandedCardIds: MutableState<Set<String>>
) : () -> Unit {
    /**
     * Example: with the set {a}, rule b and isExpanded false, the result is {a, b}; with
     * isExpanded true it stays {a}, because removing an absent id changes nothing.
     */
    override fun invoke() {
        writeExpandedCardIds(
            expandedCardIds = expandedCardIds,
            value = if (isExpanded) readExpandedCardIds(expandedCardIds) - rule.id else readExpandedCardIds(expandedCardIds) + rule.id
        )
    }
}
