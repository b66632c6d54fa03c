/*
 * Takes a rule id to edit, stores it with a bumped request token, sets the from-filter flag and
 * shows the Behavior overlay.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OpenBehaviorEditorCallback(
    private val requestedBehaviorEditRuleId: MutableState<String?>,
    private val requestedBehaviorEditRuleToken: MutableIntState,
    private val behaviorEditorFromFilter: MutableState<Boolean>,
    private val overlay: MutableState<OverlayScreen>
) : (String) -> Unit {
    override fun invoke(ruleId: String) {
        requestedBehaviorEditRuleId.value = ruleId
        val state = requestedBehaviorEditRuleToken
        // Bumping the token lets the same rule id be requested again and still be seen as new.
        state.intValue = state.intValue + 1
        behaviorEditorFromFilter.value = true
        overlay.value = OverlayScreen.Behavior
    }
}
