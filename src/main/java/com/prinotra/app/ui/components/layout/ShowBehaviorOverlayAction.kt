/*
 * Opens the Behavior overlay after clearing earlier editor requests held in shared state.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ShowBehaviorOverlayAction(
    private val requestedBehaviorEditRuleIdDelegate: MutableState<String?>,
    private val requestedBehaviorCreateFromFilterNameDelegate: MutableState<String?>,
    private val behaviorEditorFromFilterDelegate: MutableState<Boolean>,
    private val overlayDelegate: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the rule id, filter name and from-filter flag first means the overlay opens
        // with no leftover edit or create request.
        requestedBehaviorEditRuleIdDelegate.value = null
        requestedBehaviorCreateFromFilterNameDelegate.value = null
        behaviorEditorFromFilterDelegate.value = false
        overlayDelegate.value = OverlayScreen.Behavior
    }
}
