/*
 * Captures everything an upward move of one rule card needs and forwards it, unchanged, to
 * performMoveUp when invoked. The plain values (canMoveUp, rules, index, rule, spacing, cooldown)
 * are fixed when the object is built. The MutableState holders are shared with the caller, so
 * reads and writes through them act on whatever state is current at the moment of the call.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import kotlinx.coroutines.CoroutineScope

internal class MoveUpAction(
    private val canMoveUp: Boolean,
    private val rules: List<SpecificBehaviorRule>,
    private val index: Int,
    private val rule: SpecificBehaviorRule,
    private val cardSpacingPx: Float,
    private val swapScope: CoroutineScope,
    private val isSwapAnimating: MutableState<Boolean>,
    private val cardHeightsPx: MutableState<Map<String, Float>>,
    private val delayedRuleId: MutableState<String?>,
    private val displayedOrderNumbers: MutableState<Map<String, Int>>,
    private val transientOffsets: MutableState<Map<String, Float>>,
    private val stepCooldownMs: Long,
    private val onMoveUp: (SpecificBehaviorRule) -> Unit
) : () -> Unit {
    /**
     * No check runs here: canMoveUp and the animation state are handed over as they are, and
     * performMoveUp decides what to do with them.
     */
    override fun invoke() {
        performMoveUp(
            canMoveUp = canMoveUp,
            rules = rules,
            index = index,
            rule = rule,
            cardSpacingPx = cardSpacingPx,
            swapScope = swapScope,
            isSwapAnimating = isSwapAnimating,
            cardHeightsPx = cardHeightsPx,
            delayedRuleId = delayedRuleId,
            displayedOrderNumbers = displayedOrderNumbers,
            transientOffsets = transientOffsets,
            stepCooldownMs = stepCooldownMs,
            onMoveUp = onMoveUp
        )
    }
}
