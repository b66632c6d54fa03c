/*
 * Lays out the Specific behaviors block as one padded column: a header whose add button flips the
 * create-rule flag, origin chips shown only in developers mode, a filter card handed to
 * SpecificFilterSection, the rule list, and a footer with two dialog buttons. The function keeps
 * no state of its own; every UI flag is a MutableState holder owned by the caller, and each rule
 * change is passed up as a whole new list through onUpdateSpecificBehaviorRules. The list shows
 * filteredSpecificRules, but the inline callbacks edit specificBehaviorRules, so moves and copies
 * use positions in the full list even when a filter hides some rules. The inline callbacks ignore
 * rules whose ids are in systemSpecificBehaviorRuleIds for every action except viewing.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppText

import java.util.UUID

/**
 * Renders the "Specific behaviors" category of the Behavior settings screen:
 * header with toggle for the create-rule form, user/system origin filter chips
 * (developers mode), the composable filter shade, the rule list, and the
 * "Restore defaults / Specific behaviors" footer.
 */
@Composable
internal fun BehaviorSettingsContentSpecificLambda(
    developersModeEnabled: Boolean,
    filteredSpecificRules: List<SpecificBehaviorRule>,
    systemSpecificBehaviorRuleIds: Set<String>,
    onOpenFilterInFeed: (String) -> Unit,
    onOpenBehaviorInFeed: (String) -> Unit,
    resolveText: (String, String) -> String,
    isCreatingRule: MutableState<Boolean>,
    specificRuleOriginView: MutableState<ObjectOriginView>,
    isSpecificFilterShadeExpanded: MutableState<Boolean>,
    activeSpecificChipFilterCount: Int,
    specificFilterQuery: MutableState<String>,
    specificFilterHandlings: MutableState<Set<SpecificNotificationHandling>>,
    specificFilterEnabledOnly: MutableState<Boolean>,
    specificFilterDisabledOnly: MutableState<Boolean>,
    specificFilterSkipOutbound: MutableState<Boolean>,
    specificFilterForceOutbound: MutableState<Boolean>,
    specificFilterKeepUntilManual: MutableState<Boolean>,
    editingRuleId: MutableState<String?>,
    viewingRuleId: MutableState<String?>,
    pendingDeleteRuleId: MutableState<String?>,
    specificBehaviorRules: List<SpecificBehaviorRule>,
    onUpdateSpecificBehaviorRules: (List<SpecificBehaviorRule>) -> Unit,
    isRestoreDefaultPresetsDialogVisible: MutableState<Boolean>,
    isSpecificBehaviorsDialogVisible: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        // The title takes weight 1f, so the add button keeps its natural size and a long title
        // wraps to two lines and then ends in an ellipsis.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text = resolveText("app.settings.behavior.block.specific.title", "Specific behaviors"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The button toggles the flag rather than setting it, so a second press closes the
            // create form again; the caller reads the flag to decide what to show.
            IconButton(
                onClick = { isCreatingRule.value = !isCreatingRule.value },
            ) {
                Icon(
                    imageVector = Icons.Filled.AddCircle,
                    contentDescription = resolveText("app.settings.behavior.specific.add_new", "Add new"),
                )
            }
        }

        // When developers mode is off, the chips are not shown, but specificRuleOriginView keeps
        // its last value, because nothing here resets it.
        if (developersModeEnabled) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two chips act as a single-choice pair: each writes the same holder, and
                // selected compares against it, so tapping the chip that is already selected
                // changes nothing.
                FilterChip(
                    selected = specificRuleOriginView.value == ObjectOriginView.USER,
                    onClick = {
                        specificRuleOriginView.value = ObjectOriginView.USER
                    },
                    label = {
                        AppText(
                            text = resolveText(
                                "app.settings.behavior.origin.user",
                                "User space",
                            ),
                            color = LocalContentColor.current,
                            maxLines = 2,
                        )
                    },
                )
                FilterChip(
                    selected = specificRuleOriginView.value == ObjectOriginView.SYSTEM,
                    onClick = {
                        specificRuleOriginView.value = ObjectOriginView.SYSTEM
                    },
                    label = {
                        AppText(
                            text = resolveText(
                                "app.settings.behavior.origin.system",
                                "System perspective",
                            ),
                            color = LocalContentColor.current,
                            maxLines = 2,
                        )
                    },
                )
            }
        }

            // The filter card is shown whatever the mode, and SpecificFilterSection reads and
            // writes the filter holders directly; activeSpecificChipFilterCount arrives already
            // computed as a plain Int.
            AppCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                SpecificFilterSection(
                    resolveText = resolveText,
                    isSpecificFilterShadeExpanded = isSpecificFilterShadeExpanded,
                    activeSpecificChipFilterCount = activeSpecificChipFilterCount,
                    specificFilterQuery = specificFilterQuery,
                    specificFilterHandlings = specificFilterHandlings,
                    specificFilterEnabledOnly = specificFilterEnabledOnly,
                    specificFilterDisabledOnly = specificFilterDisabledOnly,
                    specificFilterSkipOutbound = specificFilterSkipOutbound,
                    specificFilterForceOutbound = specificFilterForceOutbound,
                    specificFilterKeepUntilManual = specificFilterKeepUntilManual,
                )
            }

        // systemRuleIds is passed down as well, so the list can mark system rules, while the
        // guards in these callbacks stop those rules from being changed.
        SpecificBehaviorRuleList(
            rules = filteredSpecificRules,
            systemRuleIds = systemSpecificBehaviorRuleIds,
            onEditRule = { rule ->
                if (rule.id !in systemSpecificBehaviorRuleIds) {
                    // An edit request for a system rule is dropped without any feedback; for other
                    // rules, only the id is recorded.
                    editingRuleId.value = rule.id
                }
            },
            onViewRule = { rule -> viewingRuleId.value = rule.id },
            onRequestDeleteRule = { rule ->
                if (rule.id !in systemSpecificBehaviorRuleIds) {
                    // This only records which rule is waiting to be deleted; nothing is removed
                    // from the list in this function.
                    pendingDeleteRuleId.value = rule.id
                }
            },
            onToggleRule = { rule ->
                if (rule.id in systemSpecificBehaviorRuleIds) {
                    // The labelled return leaves only this lambda, not the composable, so a system
                    // rule produces no update call.
                    return@SpecificBehaviorRuleList
                }
                onUpdateSpecificBehaviorRules(
                    specificBehaviorRules.map {
                        // The rule's enabled flag is flipped by id across the full list; if no id
                        // matches, an unchanged copy of the list is still sent up.
                        if (it.id == rule.id) it.copy(enabled = !it.enabled) else it
                    },
                )
            },
            onMoveUp = { rule ->
                if (rule.id in systemSpecificBehaviorRuleIds) return@SpecificBehaviorRuleList
                val index = specificBehaviorRules.indexOfFirst { it.id == rule.id }
                if (index <= 0) return@SpecificBehaviorRuleList
                val mutable = specificBehaviorRules.toMutableList()
                val tmp = mutable[index]
                mutable[index] = mutable[index - 1]
                mutable[index - 1] = tmp
                onUpdateSpecificBehaviorRules(mutable)
            },
            onMoveDown = onMoveDown@{ rule ->
                if (rule.id in systemSpecificBehaviorRuleIds) return@onMoveDown
                // Move down mirrors the move-up callback above it, which treats index <= 0 as both
                // "not found" and "already first". Example: with [A, B, C], moving A down gives
                // [B, A, C], and moving C down changes nothing.
                val index = specificBehaviorRules.indexOfFirst { it.id == rule.id }
                // A rule that is already last, or whose id is missing from the full list, returns
                // before any update is made.
                if (index == -1 || index == specificBehaviorRules.lastIndex) return@onMoveDown
                // A mutable copy is needed because specificBehaviorRules is a read-only List; the
                // swap happens on that copy, and the caller receives the new list.
                val mutable = specificBehaviorRules.toMutableList()
                val tmp = mutable[index]
                mutable[index] = mutable[index + 1]
                mutable[index + 1] = tmp
                onUpdateSpecificBehaviorRules(mutable)
            },
            onDuplicate = onDuplicate@{ rule ->
                if (rule.id in systemSpecificBehaviorRuleIds) return@onDuplicate
                // The index locates the source rule, so its copy can be inserted directly after it
                // in the full list.
                val index = specificBehaviorRules.indexOfFirst { it.id == rule.id }
                if (index == -1) return@onDuplicate
                // copy keeps every other field, including enabled, and only replaces the id with a
                // random UUID and the name. The plus sign applies after ifBlank, so a blank name
                // becomes "Specific behavior copy", "Mute chats" becomes "Mute chats copy", and
                // copying a copy gives "Mute chats copy copy".
                val duplicate = rule.copy(
                    id = UUID.randomUUID().toString(),
                    name = rule.name.ifBlank { "Specific behavior" } + " copy",
                )
                // Inserting at index + 1 places the copy next to its source: duplicating A in [A,
                // B] gives [A, A', B].
                val updated = specificBehaviorRules.toMutableList().also { it.add(index + 1, duplicate) }
                onUpdateSpecificBehaviorRules(updated)
            },
            onOpenFilterInFeed = onOpenFilterInFeed,
            onOpenBehaviorInFeed = onOpenBehaviorInFeed,
            resolveText = resolveText,
            onMoveToStart = MoveRuleToStart(specificBehaviorRules, systemSpecificBehaviorRuleIds, onUpdateSpecificBehaviorRules),
            onMoveToEnd = MoveRuleToEndAction(specificBehaviorRules, systemSpecificBehaviorRuleIds, onUpdateSpecificBehaviorRules),
        )

        // The spacer separates the list from the footer row.
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button only raises the dialog flag; restoring defaults happens wherever that
            // flag is observed. Its weight 1f gives it the remaining width, so the second button
            // keeps its natural size.
            TextButton(
                onClick = { isRestoreDefaultPresetsDialogVisible.value = true },
                modifier = Modifier.weight(1f),
            ) {
                AppText(
                    text = resolveText(
                        "app.settings.behavior.sample_presets.action_restore_defaults",
                        "Restore default presets",
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // This button raises the flag for the Specific behaviors dialog, and its one-line
            // label ends in an ellipsis if space runs short.
            TextButton(onClick = { isSpecificBehaviorsDialogVisible.value = true }) {
                AppText(
                    text = resolveText(
                        "app.settings.behavior.sample_presets.action_specific_behaviors",
                        "Specific behaviors...",
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
