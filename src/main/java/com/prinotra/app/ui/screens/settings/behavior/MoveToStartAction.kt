/*
 * Moves one rule to the start of the list when invoked, then raises the shared
 * pendingScrollToStart flag.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class MoveToStartAction(
    private val canMoveToStart: Boolean,
    private val onMoveToStart: (SpecificBehaviorRule) -> Unit,
    private val rule: SpecificBehaviorRule,
    private val isSwapAnimating: MutableState<Boolean>,
    private val pendingScrollToStart: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Does nothing while readIsSwapAnimating reports true or when canMoveToStart is false;
        // otherwise the callback runs first and the flag is set after it.
        if (!readIsSwapAnimating(isSwapAnimating) && canMoveToStart) {
            onMoveToStart(rule)
            setPendingScrollToStart(pendingScrollToStart, true)
        }
    }
}
