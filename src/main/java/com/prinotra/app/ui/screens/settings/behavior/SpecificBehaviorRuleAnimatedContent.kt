/*
 * Renders the action row for one behavior rule card and runs an animated one-step swap between
 * neighboring rules. The composable lays out the up/down reorder controls, an optional filter
 * button, a feed button, and either a read-only View button or Edit and Delete buttons.
 * performMoveUp and performMoveDown share the caller's MutableState holders: they set
 * isSwapAnimating, delayedRuleId, frozen order numbers and pixel offsets at once. After the step
 * delay they call the move callback and clear that state again. isSwapAnimating is the guard that
 * both these functions and the jump clicks check before acting.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Trailing action row of a behavior rule card: reorder buttons followed by the rule actions.
@Composable
internal fun AnimatedVisibilityScope.SpecificBehaviorRuleAnimatedContent(
    rule: SpecificBehaviorRule,
    isSystemRule: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    canMoveToStart: Boolean,
    canMoveToEnd: Boolean,
    onMoveUp: (SpecificBehaviorRule) -> Unit,
    onMoveDown: (SpecificBehaviorRule) -> Unit,
    onMoveToStart: (SpecificBehaviorRule) -> Unit,
    onMoveToEnd: (SpecificBehaviorRule) -> Unit,
    onOpenFilter: (String) -> Unit,
    onEdit: (SpecificBehaviorRule) -> Unit,
    onView: (SpecificBehaviorRule) -> Unit,
    onRemove: (SpecificBehaviorRule) -> Unit,
    rules: List<SpecificBehaviorRule>,
    index: Int,
    swapScope: CoroutineScope,
    cardSpacingPx: Float,
    swapDurationMs: Int,
    swapStaggerMs: Int,
    isSwapAnimating: MutableState<Boolean>,
    cardHeightsPx: MutableState<Map<String, Float>>,
    delayedRuleId: MutableState<String?>,
    displayedOrderNumbers: MutableState<Map<String, Int>>,
    transientOffsets: MutableState<Map<String, Float>>,
    onOpenBehaviorInFeed: (String) -> Unit,
    pendingScrollToStart: MutableState<Boolean>,
    pendingScrollToEnd: MutableState<Boolean>,
    resolveText: (id: String, fallback: String) -> String,
) {
    // The row scrolls horizontally, so the buttons stay reachable when together they are wider
    // than the card, and it packs them toward the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // The step is one swap plus one stagger; for example 250 ms + 50 ms gives 300 ms. The same
        // value goes to both reorder actions.
        val stepDurationMs = (swapDurationMs + swapStaggerMs).toLong()
        // The button as a whole is enabled when either a single step or a jump to the start is
        // possible, but primaryEnabled allows only the single step.
        ReorderStepButton(
            reorderEnabled = canMoveUp || canMoveToStart,
            primaryClick = MoveUpAction(canMoveUp, rules, index, rule, cardSpacingPx, swapScope, isSwapAnimating, cardHeightsPx, delayedRuleId, displayedOrderNumbers, transientOffsets, stepDurationMs, onMoveUp),
            secondaryClick = {
                if (!isSwapAnimating.value && canMoveToStart) {
                    // A jump has no swap animation here: it calls the callback at once and raises
                    // the scroll flag. It is skipped while a swap is animating, so it cannot run
                    // during a pending step.
                    onMoveToStart(rule)
                    pendingScrollToStart.value = true
                }
            },
            primaryEnabled = canMoveUp,
            icon = Icons.Filled.KeyboardArrowUp,
            primaryLabel = resolveText("app.behavior.action.move_up", "Move up"),
            secondaryLabel = resolveText("app.behavior.action.move_to_start", "Move to start of list"),
            scope = swapScope,
        )
        ReorderStepButton(
            reorderEnabled = canMoveDown || canMoveToEnd,
            primaryClick = MoveDownAction(canMoveDown, rules, index, rule, cardSpacingPx, swapScope, isSwapAnimating, cardHeightsPx, delayedRuleId, displayedOrderNumbers, transientOffsets, stepDurationMs, onMoveDown),
            secondaryClick = {
                if (!isSwapAnimating.value && canMoveToEnd) {
                    onMoveToEnd(rule)
                    pendingScrollToEnd.value = true
                }
            },
            primaryEnabled = canMoveDown,
            icon = Icons.Filled.KeyboardArrowDown,
            primaryLabel = resolveText("app.behavior.action.move_down", "Move down"),
            secondaryLabel = resolveText("app.behavior.action.move_to_end", "Move to end of list"),
            scope = swapScope,
        )
        // The filter button appears only when the preset name is non-null and not blank; a name
        // made only of spaces hides it.
        rule.filterPresetName?.takeIf { it.isNotBlank() }?.let { presetName ->
            IconButton(
                onClick = { onOpenFilter(presetName) },
            ) {
                Icon(
                    imageVector = Icons.Filled.FilterAlt,
                    contentDescription = resolveText(
                        "app.behavior.action.content_desc.open_affected_filter",
                        "Open affected filter",
                    ),
                )
            }
        }
        // The feed button is always shown and passes only the rule id, not the rule.
        IconButton(
            onClick = { onOpenBehaviorInFeed(rule.id) },
        ) {
            Icon(
                imageVector = Icons.Filled.Notifications,
                contentDescription = resolveText(
                    "app.behavior.action.content_desc.on_feed",
                    "On feed",
                ),
            )
        }
        // System rules get only a View action. Other rules get Edit and Delete, and Delete calls
        // onRemove directly with no confirmation step in this code.
        if (isSystemRule) {
            IconButton(
                onClick = { onView(rule) },
            ) {
                Icon(
                    imageVector = Icons.Filled.Visibility,
                    contentDescription = resolveText(
                        "app.behavior.action.content_desc.view",
                        "View",
                    ),
                )
            }
        } else {
            IconButton(
                onClick = { onEdit(rule) },
            ) {
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = resolveText("app.action.edit", "Edit"),
                )
            }
            IconButton(
                onClick = {
                    onRemove(rule)
                },
            ) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = resolveText("app.action.delete", "Delete"),
                )
            }
        }
    }
}

/**
 * Returns with no effect while another swap is animating or when moving up is disallowed. When
 * canMoveUp is true, index must be at least 1, or rules[index - 1] throws.
 */
internal fun performMoveUp(
    canMoveUp: Boolean,
    rules: List<SpecificBehaviorRule>,
    index: Int,
    rule: SpecificBehaviorRule,
    cardSpacingPx: Float,
    swapScope: CoroutineScope,
    isSwapAnimating: MutableState<Boolean>,
    cardHeightsPx: MutableState<Map<String, Float>>,
    delayedRuleId: MutableState<String?>,
    displayedOrderNumbers: MutableState<Map<String, Int>>,
    transientOffsets: MutableState<Map<String, Float>>,
    stepCooldownMs: Long,
    onMoveUp: (SpecificBehaviorRule) -> Unit
) {
    if (isSwapAnimating.value || !canMoveUp) return
    val targetRule = rules[index - 1]
    // A card whose height has not been recorded falls back to 120 px.
    val heightA = cardHeightsPx.value[rule.id] ?: 120f
    val heightB = cardHeightsPx.value[targetRule.id] ?: 120f
    isSwapAnimating.value = true
    delayedRuleId.value = targetRule.id
    // Freezes the 1-based numbers of the current order before the move, so the numbers shown do
    // not change mid-animation. For example [a, b, c] gives a=1, b=2, c=3.
    displayedOrderNumbers.value = rules.mapIndexed { i, r -> r.id to (i + 1) }.toMap()
    // Each card shifts by the other card's height plus the spacing, so the two trade places on
    // screen. Example: moving b (100 px) above a (150 px) with 8 px spacing gives b -158 and a
    // +108.
    transientOffsets.value = mapOf(
        rule.id to -(heightB + cardSpacingPx),
        targetRule.id to (heightA + cardSpacingPx),
    )
    // The real reorder runs only after the delay. The offsets and frozen numbers are cleared right
    // after it, so the cards settle where the new order places them. isSwapAnimating is reset in
    // the same block, which allows the next step.
    swapScope.launch {
        delay(stepCooldownMs)
        onMoveUp(rule)
        isSwapAnimating.value = false
        delayedRuleId.value = null
        transientOffsets.value = emptyMap()
        displayedOrderNumbers.value = emptyMap()
    }
}

/**
 * Mirrors performMoveUp for the next rule. When canMoveDown is true, index + 1 must be within
 * rules, or the lookup throws.
 */
internal fun performMoveDown(
    canMoveDown: Boolean,
    rules: List<SpecificBehaviorRule>,
    index: Int,
    rule: SpecificBehaviorRule,
    cardSpacingPx: Float,
    swapScope: CoroutineScope,
    isSwapAnimating: MutableState<Boolean>,
    cardHeightsPx: MutableState<Map<String, Float>>,
    delayedRuleId: MutableState<String?>,
    displayedOrderNumbers: MutableState<Map<String, Int>>,
    transientOffsets: MutableState<Map<String, Float>>,
    stepCooldownMs: Long,
    onMoveDown: (SpecificBehaviorRule) -> Unit
) {
    if (isSwapAnimating.value || !canMoveDown) return
    val targetRule = rules[index + 1]
    val heightA = cardHeightsPx.value[rule.id] ?: 120f
    val heightB = cardHeightsPx.value[targetRule.id] ?: 120f
    isSwapAnimating.value = true
    delayedRuleId.value = targetRule.id
    displayedOrderNumbers.value = rules.mapIndexed { i, r -> r.id to (i + 1) }.toMap()
    // The signs are reversed from moving up. Example: moving a (150 px) below b (100 px) with 8 px
    // spacing gives a +108 and b -158.
    transientOffsets.value = mapOf(
        rule.id to (heightB + cardSpacingPx),
        targetRule.id to -(heightA + cardSpacingPx),
    )
    // Same ordering as moving up: after the delay it calls the callback, then clears the guard,
    // delayed id, offsets and frozen numbers.
    swapScope.launch {
        delay(stepCooldownMs)
        onMoveDown(rule)
        isSwapAnimating.value = false
        delayedRuleId.value = null
        transientOffsets.value = emptyMap()
        displayedOrderNumbers.value = emptyMap()
    }
}
