/*
 * Compose bodies for the feed editor's three filter sections (text, extended and state) and the
 * button row under them. Each section has a header part and a body. The header is OrBlockTabs,
 * which switches between OR blocks and adds new ones. The body shows the fields of the selected
 * block. Everything reads from NotificationFeedContentParams, whose values belong to the selected
 * OR block of each kind and whose callbacks rewrite that block, so a body never needs the block
 * index. Pickers are opened by setting a visibility MutableState to true, and the dialogs
 * themselves are drawn by the screen that owns those states.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.AppText
import kotlinx.coroutines.CoroutineScope

// Bodies of the three filter sections of the feed editor (text, extended, state) and the footer.

/** OR-block tabs of one section plus its add button; shown in the section header while open. */
@Composable
private fun OrBlockTabs(
    count: Int,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    canAdd: Boolean,
    onAdd: () -> Unit,
    resolveText: (String, String) -> String,
) {
    // The tabs scroll sideways so that many OR blocks still fit in the header.
    Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        // With a single block no tab is shown, only the add button. Tab labels count from one, so
        // index 0 reads "OR 1".
        if (count > 1) {
            (0 until count).forEach { idx ->
                CompactPriorityOption(label = "OR ${idx + 1}", selected = idx == selectedIndex, onClick = { onSelect(idx) })
            }
        }
        // The button is disabled when canAdd is false. The add callback itself decides how the new
        // block is created and selected.
        IconButton(onClick = onAdd, enabled = canAdd) {
            Icon(Icons.Filled.Add, contentDescription = resolveText("app.filter.add_or_block", "Add OR block"))
        }
    }
}

@Composable
internal fun TextSectionContent(params: NotificationFeedContentParams, canAddTextOrBlock: Boolean, resolveText: (String, String) -> String) {
    // The text section header passes the text OR-block count, the selected index and the matching
    // callbacks from params.
    OrBlockTabs(params.textOrBlocks.size, params.selectedTextOrBlockIndex, params.onSelectTextOrBlockIndex, canAddTextOrBlock, params.onAddTextOrBlock, resolveText)
}

@Composable
internal fun TextSectionBody(
    params: NotificationFeedContentParams,
    resolveText: (String, String) -> String,
    canAddTitleAndBlock: Boolean,
    canAddTextAndBlock: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // TitleFilterColumnContent returns content that takes this Column's scope. It is invoked
        // with this so that the title fields lay out inside the Column, above the text field
        // group.
        TitleFilterColumnContent(canAddTitleAndBlock, params, resolveText).invoke(this)
        Spacer(modifier = Modifier.height(8.dp))
        FeedTextAndClauseGroup(params, resolveText, canAddTextAndBlock)
    }
}

@Composable
internal fun ExtendedSectionContent(params: NotificationFeedContentParams, canAddExtendedOrBlock: Boolean, resolveText: (String, String) -> String) {
    OrBlockTabs(params.extendedOrBlocks.size, params.selectedExtendedOrBlockIndex, params.onSelectExtendedOrBlockIndex, canAddExtendedOrBlock, params.onAddExtendedOrBlock, resolveText)
}

@Composable
internal fun ExtendedSectionBody(
    params: NotificationFeedContentParams,
    resolveText: (String, String) -> String,
    selectedOriginDeviceDisplayValue: String,
    isOriginDevicePickerVisibleDelegate: MutableState<Boolean>,
    selectedCategoryDisplayValue: String,
    isCategoryPickerVisibleDelegate: MutableState<Boolean>,
    selectedAppDisplayValue: String,
    selectedChannelIdDisplayValue: String,
    isChannelIdPickerVisibleDelegate: MutableState<Boolean>,
    selectedActionDisplayValue: String,
    isActionLabelPickerVisibleDelegate: MutableState<Boolean>,
    developersModeEnabled: Boolean,
    isBuildingAppListDelegate: MutableState<Boolean>,
    dialogScope: CoroutineScope,
    installedAppsForPickerDelegate: MutableState<List<InstalledAppOption>>,
    isAppPickerVisibleDelegate: MutableState<Boolean>,
    context: Context,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // FilterControlsContent is an extension on params. The display values and
        // picker-visibility states are forwarded unchanged, so the controls open pickers by
        // writing to those states.
        params.FilterControlsContent(
            resolveText, selectedOriginDeviceDisplayValue, isOriginDevicePickerVisibleDelegate, selectedCategoryDisplayValue,
            isCategoryPickerVisibleDelegate, selectedAppDisplayValue, selectedChannelIdDisplayValue, isChannelIdPickerVisibleDelegate,
            selectedActionDisplayValue, isActionLabelPickerVisibleDelegate, developersModeEnabled, isBuildingAppListDelegate,
            dialogScope, installedAppsForPickerDelegate, isAppPickerVisibleDelegate, context,
        )
    }
}

@Composable
internal fun StateSectionContent(params: NotificationFeedContentParams, canAddStateOrBlock: Boolean, resolveText: (String, String) -> String) {
    // The state section header works like the text and extended headers, but over the state OR
    // blocks.
    OrBlockTabs(params.stateOrBlocks.size, params.selectedStateOrBlockIndex, params.onSelectStateOrBlockIndex, canAddStateOrBlock, params.onAddStateOrBlock, resolveText)
}

/** Envelope states (while linked), keep-until-manual, and the applied behavior (default or chosen rules). */
@Composable
internal fun StateSectionAppliedBehavior(
    params: NotificationFeedContentParams,
    resolveText: (String, String) -> String,
    developersModeEnabled: Boolean,
    isSpecificBehaviorSelected: Boolean,
    selectedAppliedBehaviorDisplayValue: String,
    isAppliedBehaviorPickerVisibleDelegate: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The envelope-state chips appear only while a linked network id is present and not blank.
        // Hiding them does not clear states already selected in the block.
        if (!params.currentLinkedNetworkId.isNullOrBlank()) {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Each state string serves three roles: the stored value, the translation key
                // suffix (such as "app.feed.envelope.pending") and the fallback label. A tap
                // removes the state if it is present and adds it otherwise, so any number of
                // states may be chosen.
                listOf("pending", "success", "rejected", "failed").forEach { state ->
                    CompactPriorityOption(
                        label = resolveText("app.feed.envelope.$state", state),
                        selected = state in params.selectedOutboundStates,
                        onClick = {
                            params.onSelectOutboundStates(
                                if (state in params.selectedOutboundStates) params.selectedOutboundStates - state else params.selectedOutboundStates + state,
                            )
                        },
                    )
                }
            }
        }
        // Flips the keep-until-manual flag of the selected state block.
        CompactPriorityOption(
            label = resolveText("app.filter.state.keep_until_manual", "Pinned"),
            selected = params.filterByKeepUntilManual,
            onClick = { params.onFilterByKeepUntilManualChange(!params.filterByKeepUntilManual) },
        )
        Row {
            // Default and specific behavior exclude each other: a tap replaces the list with that
            // one mode, and tapping the chosen mode empties the list. Any tap on DEFAULT also
            // clears the applied behavior ids. For example, from SPECIFIC with ids [a], tapping
            // DEFAULT leaves modes [DEFAULT] and no ids, while deselecting SPECIFIC keeps [a].
            listOf("DEFAULT" to resolveText("app.filter.state.default_behavior", "Default behavior"), "SPECIFIC" to resolveText("app.filter.state.specific_behavior", "Specific behavior"))
                .forEach { (mode, label) ->
                    CompactPriorityOption(
                        label = label,
                        selected = mode in params.selectedBehaviorModes,
                        onClick = {
                            val modes = if (mode in params.selectedBehaviorModes) emptyList() else listOf(mode)
                            params.onSelectBehaviorModes(modes)
                            if (mode != "SPECIFIC") params.onSelectAppliedBehaviorIds(emptyList())
                        },
                    )
                }
        }
        // The behavior picker card shows only while the caller reports SPECIFIC as selected.
        if (isSpecificBehaviorSelected) {
            // The clear icon is offered only when at least one behavior id is chosen. Opening only
            // sets the visibility state, and the screen draws the picker dialog.
            SelectionFieldCard(
                label = filterPickerFieldLabel(resolveText, "app.filter.picker.applied_behaviors", "Select behaviors"),
                selectedValue = selectedAppliedBehaviorDisplayValue,
                onClear = if (params.selectedAppliedBehaviorIds.isEmpty()) null else { { params.onSelectAppliedBehaviorIds(emptyList()) } },
                onOpen = { isAppliedBehaviorPickerVisibleDelegate.value = true },
            )
        }
    }
}

/** Save / save copy / open behavior buttons under the sections. */
@Composable
internal fun FilterSectionFooter(
    params: NotificationFeedContentParams,
    resolveText: (String, String) -> String,
    expandFilterSection: (String) -> Unit,
) {
    // Buttons sit at the end of the row in the order behavior, save copy, save. Each one shows
    // only when its params flag is set.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
        if (params.showOpenBehaviorAction) {
            TextButton(onClick = params.onOpenBehaviorFromFilter) { AppText(resolveText("app.filter.action.create_behavior", "Behavior")) }
        }
        if (params.showSaveCopyAction) {
            TextButton(onClick = params.onSaveCopyFilters) { AppText(resolveText("app.filter.action.save_copy", "Save copy")) }
        }
        if (params.showSaveAction) {
            // SaveFiltersAction builds the click handler from params. The button is enabled only
            // while params.isSaveActionEnabled is true.
            TextButton(onClick = SaveFiltersAction(params), enabled = params.isSaveActionEnabled) { AppText(resolveText("app.common.save", "Save")) }
        }
    }
}
