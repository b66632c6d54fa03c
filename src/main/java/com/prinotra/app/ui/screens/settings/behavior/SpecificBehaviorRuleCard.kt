/*
 * Renders one specific-behavior rule as a card whose header shows its order number and name, and
 * whose body expands to reveal the rule's controls. The card does not hold its own expansion
 * state: it reads isExpanded from the caller and writes its rule id into or out of the shared
 * expandedCardIds set. Every reorder and animation input is passed unchanged to
 * SpecificBehaviorRuleAnimatedContent, which is shown only while the card is expanded. This
 * includes swap flags, measured heights, offsets, the delayed id, displayed numbers and pending
 * scroll flags. Visible and accessibility text comes from resolveText, called with a key and an
 * English fallback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.truncateBehaviorNameForDisplay
import com.prinotra.app.ui.components.controls.ActionIconTint
import com.prinotra.app.ui.components.controls.AppText
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are shared with the caller and sibling cards, so writes here or in
 * the animated content affect the whole list rather than just this card.
 */
@Composable
internal fun SpecificBehaviorRuleCard(
    rule: SpecificBehaviorRule,
    displayOrderNumber: Int,
    swapScope: CoroutineScope,
    canMoveUp: Boolean,
    canMoveToStart: Boolean,
    canMoveDown: Boolean,
    canMoveToEnd: Boolean,
    isExpanded: Boolean,
    expandedCardIds: MutableState<Set<String>>,
    isSwapAnimating: MutableState<Boolean>,
    swapDurationMs: Int,
    swapStaggerMs: Int,
    isSystemRule: Boolean,
    rules: List<SpecificBehaviorRule>,
    index: Int,
    cardHeightsPx: MutableState<Map<String, Float>>,
    cardSpacingPx: Float,
    delayedRuleId: MutableState<String?>,
    transientOffsets: MutableState<Map<String, Float>>,
    displayedOrderNumbers: MutableState<Map<String, Int>>,
    onMoveUp: (SpecificBehaviorRule) -> Unit,
    onMoveToStart: (SpecificBehaviorRule) -> Unit,
    pendingScrollToStart: MutableState<Boolean>,
    onMoveDown: (SpecificBehaviorRule) -> Unit,
    onMoveToEnd: (SpecificBehaviorRule) -> Unit,
    pendingScrollToEnd: MutableState<Boolean>,
    onOpenFilter: (String) -> Unit,
    onOpenBehaviorInFeed: (String) -> Unit,
    onView: (SpecificBehaviorRule) -> Unit,
    onEdit: (SpecificBehaviorRule) -> Unit,
    onRemove: (SpecificBehaviorRule) -> Unit,
    resolveText: (String, String) -> String
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Tapping the header toggles whether this card is expanded.
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                // A new set is assigned rather than the old one being changed, because
                // MutableState only reacts to a new value. With the set {"a"}, tapping card "b"
                // gives {"a","b"}, so several cards can be open at once. Tapping "a" then gives
                // {"b"}. The card's own display changes only when the caller passes a new
                // isExpanded.
                expandedCardIds.value = if (isExpanded) {
                    expandedCardIds.value - rule.id
                } else {
                    expandedCardIds.value + rule.id
                }
            },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // With displayOrderNumber 3, the title reads "3. " followed by the name. An
                // expanded card shows the full trimmed name, while a collapsed card shows the
                // shortened form from truncateBehaviorNameForDisplay.
                AppText(
                    "$displayOrderNumber. ${
                    if (isExpanded) {
                        rule.name.trim()
                    } else {
                        truncateBehaviorNameForDisplay(rule.name)
                    }
                }",
                    style = MaterialTheme.typography.titleMedium
                )
                // The summary is placed inside the header column without animation, so it appears
                // and disappears at once, while the body below slides in and out.
                if (isExpanded) {
                    AppText(
                        text = ruleCardSummary(rule, resolveText),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }
            // The icon and its content description both follow isExpanded. The description names
            // the action a tap will perform: Collapse when open, Expand when closed.
            Icon(
                imageVector = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (isExpanded) {
                    resolveText("app.behavior.a11y.collapse", "Collapse")
                } else {
                    resolveText("app.behavior.a11y.expand", "Expand")
                },
                tint = ActionIconTint.local
            )
        }
        // The content is composed only while visible or during its exit animation, so the move,
        // edit and remove controls cannot be reached on a collapsed card.
        AnimatedVisibility(visible = isExpanded) {
            SpecificBehaviorRuleAnimatedContent(
                rule = rule,
                isSystemRule = isSystemRule,
                rules = rules,
                index = index,
                canMoveUp = canMoveUp,
                canMoveToStart = canMoveToStart,
                canMoveDown = canMoveDown,
                canMoveToEnd = canMoveToEnd,
                isSwapAnimating = isSwapAnimating,
                swapDurationMs = swapDurationMs,
                swapStaggerMs = swapStaggerMs,
                cardHeightsPx = cardHeightsPx,
                cardSpacingPx = cardSpacingPx,
                delayedRuleId = delayedRuleId,
                transientOffsets = transientOffsets,
                displayedOrderNumbers = displayedOrderNumbers,
                onMoveUp = onMoveUp,
                onMoveToStart = onMoveToStart,
                pendingScrollToStart = pendingScrollToStart,
                onMoveDown = onMoveDown,
                onMoveToEnd = onMoveToEnd,
                pendingScrollToEnd = pendingScrollToEnd,
                onOpenFilter = onOpenFilter,
                onOpenBehaviorInFeed = onOpenBehaviorInFeed,
                onView = onView,
                onEdit = onEdit,
                onRemove = onRemove,
                resolveText = resolveText,
                swapScope = swapScope,
            )
        }
    }
}
