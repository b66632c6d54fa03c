/*
 * Takes a preset name, stores it with a bumped request token, marks the behavior editor as opened
 * from a filter and shows the Behavior overlay.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CreateBehaviorFromFilterCallback(
    private val requestedBehaviorCreateFromFilterName: MutableState<String?>,
    private val requestedBehaviorCreateFromFilterToken: MutableIntState,
    private val behaviorEditorFromFilter: MutableState<Boolean>,
    private val overlay: MutableState<OverlayScreen>
) : (String) -> Unit {
    override fun invoke(presetName: String) {
        requestedBehaviorCreateFromFilterName.value = presetName
        val state = requestedBehaviorCreateFromFilterToken
        // The counter changes on every call, so the same preset name sent twice still counts as a
        // new request.
        state.intValue = state.intValue + 1
        behaviorEditorFromFilter.value = true
        overlay.value = OverlayScreen.Behavior
    }
}
