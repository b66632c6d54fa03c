/*
 * Turns the rule editor's fixed selections and live MutableStates into one SpecificBehaviorRule
 * and hands it to onSave on each invoke, keeping no state of its own. Identity comes from
 * initialRule when one is being edited, and a new id is made otherwise. The filter is decoded from
 * the selected feed preset if there is one, or else assembled from the editor's sets and text
 * fields. The chosen handling decides whether the repost priority and sync flags carry into the
 * saved action.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import java.util.UUID

import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorAction
import com.prinotra.app.data.notifications.rules.SpecificBehaviorFilter
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.rules.SyncDirective
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.decodeTextFilterRegex
import com.prinotra.app.data.notifications.storage.toBehaviorTextMatcher
import com.prinotra.app.preferences.RepostNotificationPriority

/**
 * Builds a SpecificBehaviorRule from the editor's current state and passes it to onSave.
 */
internal class SaveRuleAction(
    private val selectedPreset: FeedFilterWithRelations?,
    private val initialRule: SpecificBehaviorRule?,
    private val finalNameCandidate: String,
    private val selectedAppSet: Set<String>,
    private val selectedCategorySet: Set<String>,
    private val selectedPrioritySet: Set<Int>,
    private val selectedOriginSet: Set<DeviceOrigin>,
    private val selectedOriginDeviceIdSet: Set<String>,
    private val selectedChannelIdSet: Set<String>,
    private val onSave: (SpecificBehaviorRule) -> Unit,
    private val enabledState: MutableState<Boolean>,
    private val titleValueState: MutableState<String>,
    private val titleModeState: MutableState<TextMatchMode>,
    private val textValueState: MutableState<String>,
    private val textModeState: MutableState<TextMatchMode>,
    private val selectedHandlingState: MutableState<SpecificNotificationHandling>,
    private val repostPriorityOverrideState: MutableState<RepostNotificationPriority?>,
    private val skipOutboundState: MutableState<Boolean>,
    private val forceOutboundState: MutableState<Boolean>,
    private val keepUntilManualState: MutableState<Boolean>
) {
    operator fun invoke() {
        // An edited rule keeps its id and order; a new one gets a random UUID string and order 0.
        val ruleId = initialRule?.id ?: UUID.randomUUID().toString()
        val ruleOrder = initialRule?.order ?: 0
        val ruleName = finalNameCandidate
        // States are read here, at invoke time, so the rule reflects what the editor holds when
        // save is triggered, not when this object was built.
        val ruleEnabled = enabledState.value
        // A linked feed preset supplies the filter; otherwise the editor's own fields do.
        val ruleFilterValues = selectedPreset?.let { preset ->
            val presetFilter = SpecificBehaviorFilter(
                sourceApps = preset.decodeList(preset.extended?.appPackages ?: "").toSet(),
                titleMatchers = decodeTextFilterRegex(preset.textFilters.sortedBy { it.orIndex }.firstOrNull()?.title ?: ""),
                textMatchers = decodeTextFilterRegex(preset.textFilters.sortedBy { it.orIndex }.firstOrNull()?.text ?: ""),
                categories = preset.decodeList(preset.extended?.categories ?: "").toSet(),
                priorities = preset.decodeList(preset.extended?.priorities ?: "")
                    .mapNotNull { it.toIntOrNull() }
                    .toSet(),
                origins = preset.decodeList(preset.extended?.origins ?: "")
                    .mapNotNull { origin -> DeviceOrigin.entries.firstOrNull { it.name == origin } }
                    .toSet(),
                originDeviceIds = preset.decodeList(preset.extended?.deviceIds ?: "").toSet(),
                appChannelIds = preset.decodeList(preset.extended?.channelIds ?: "").toSet(),
            )
            // In the preset branch, title and text matchers come only from the text filter with
            // the lowest orIndex. A missing extended field decodes from an empty string.
            // Priorities that don't parse as Int, and origins that match no DeviceOrigin name, are
            // dropped.
            presetFilter
        } ?: SpecificBehaviorFilter(
            sourceApps = selectedAppSet,
            titleMatcher = toBehaviorTextMatcher(titleValueState.value, titleModeState.value),
            textMatcher = toBehaviorTextMatcher(textValueState.value, textModeState.value),
            categories = selectedCategorySet,
            priorities = selectedPrioritySet,
            origins = selectedOriginSet,
            originDeviceIds = selectedOriginDeviceIdSet,
            appChannelIds = selectedChannelIdSet
        )
        val ruleHandling = selectedHandlingState.value
        val ruleRepostPriority = repostPriorityOverrideState.value
        // The override is kept only for REPOST handling; with any other handling it is saved as
        // null, even if the state still holds a priority chosen earlier.
        val ruleRepostPriorityValue =
            if (selectedHandlingState.value ==
                SpecificNotificationHandling.REPOST
            ) {
                ruleRepostPriority
            } else {
                null
            }
        // Skip is checked before force, so with both flags on and REPOST handling the result is
        // SKIP_OUTBOUND. Under IGNORE both flags are disregarded and FOLLOW_DEFAULT is saved.
        val ruleSyncDirectiveValue =
            if (skipOutboundState.value &&
                selectedHandlingState.value !=
                SpecificNotificationHandling.IGNORE
            ) {
                SyncDirective.SKIP_OUTBOUND
            } else if (forceOutboundState.value &&
                selectedHandlingState.value !=
                SpecificNotificationHandling.IGNORE
            ) {
                SyncDirective.FORCE_OUTBOUND_PRIORITY_0
            } else {
                SyncDirective.FOLLOW_DEFAULT
            }
        // Unlike the priority and sync values, this flag is saved as read, with no check against
        // the handling.
        val ruleKeepUntilManualValue = keepUntilManualState.value

        val ruleActionValues = SpecificBehaviorAction(
            handling = ruleHandling,
            repostPriorityOverride = ruleRepostPriorityValue,
            syncDirective = ruleSyncDirectiveValue,
            keepUntilManual = ruleKeepUntilManualValue
        )
        // isSystem is always false here. The preset id falls back from the selected preset to the
        // edited rule's value and then to 0L. The preset name falls back the same way but may end
        // up null.
        val rule = SpecificBehaviorRule(
            id = ruleId,
            order = ruleOrder,
            name = ruleName,
            enabled = ruleEnabled,
            isSystem = false,
            filterPresetId = selectedPreset?.id ?: initialRule?.filterPresetId ?: 0L,
            filterPresetName = selectedPreset?.name ?: initialRule?.filterPresetName,
            filter = ruleFilterValues,
            action = ruleActionValues
        )
        // onSave runs synchronously once per invoke; building the rule has no other effect.
        onSave(rule)
    }
}
