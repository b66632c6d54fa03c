/*
 * Builds a feed-linked behavior rule from the chosen feed preset and the current editor state,
 * then hands it to onSave. invoke first turns the preset's stored token lists and first text
 * filter into a SpecificBehaviorFilter. It then reads the handling mode, repost priority, enabled
 * flag, and sync and keep flags through read helpers on the shared MutableState holders, and
 * derives one sync directive. An existing rule keeps its id and order, while a new one gets a
 * random UUID and order 0.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorAction
import com.prinotra.app.data.notifications.rules.SpecificBehaviorFilter
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.rules.SyncDirective
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.decodeTextFilterRegex
import com.prinotra.app.preferences.RepostNotificationPriority
import java.util.UUID

internal class SaveRuleAction(
    private val selectedPreset: FeedFilterWithRelations?,
    private val initialRule: SpecificBehaviorRule?,
    private val finalNameCandidate: String,
    private val onSave: (SpecificBehaviorRule) -> Unit,
    private val enabledDelegate: MutableState<Boolean>,
    private val selectedHandlingDelegate: MutableState<SpecificNotificationHandling>,
    private val repostPriorityOverrideDelegate: MutableState<RepostNotificationPriority>,
    private val skipOutboundDelegate: MutableState<Boolean>,
    private val forceOutboundDelegate: MutableState<Boolean>,
    private val keepUntilManualDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Without a selected preset, nothing is built and onSave is not called.
        val preset = selectedPreset ?: return
        // A missing extended record or text filter becomes an empty string, so the matching list
        // parses from empty input. Only the text filter with the lowest orIndex supplies the title
        // and text patterns; any others are not carried into the rule. Priority tokens that are
        // not integers are dropped, so tokens "2" and "x" give {2}. Origin tokens that match no
        // DeviceOrigin name exactly, case included, are dropped too.
        val filter = SpecificBehaviorFilter(
            appPackages = parseTokenizedList(preset.extended?.appPackages ?: ""),
            titleFilters = decodeTextFilterRegex(preset.textFilters.sortedBy { it.orIndex }.firstOrNull()?.title ?: ""),
            textFilters = decodeTextFilterRegex(preset.textFilters.sortedBy { it.orIndex }.firstOrNull()?.text ?: ""),
            categories = parseTokenizedList(preset.extended?.categories ?: ""),
            priorities = parseTokenizedList(preset.extended?.priorities ?: "")
                .mapNotNull { it.toIntOrNull() }
                .toSet(),
            origins = parseTokenizedList(preset.extended?.origins ?: "")
                .mapNotNull { origin -> DeviceOrigin.entries.firstOrNull { it.name == origin } }
                .toSet(),
            deviceIds = parseTokenizedList(preset.extended?.deviceIds ?: ""),
            channelIds = parseTokenizedList(preset.extended?.channelIds ?: ""),
        )
        val handling = readSelectedHandling(selectedHandlingDelegate)
        val repostPriorityOverride = readRepostPriorityOverride(repostPriorityOverrideDelegate)
        // Outbound sync overrides only apply when the notification is not ignored
        val syncDirective = when {
            // If both flags are set, skip outbound wins because it is checked first.
            readSkipOutbound(skipOutboundDelegate) && handling != SpecificNotificationHandling.IGNORE ->
                SyncDirective.SKIP_OUTBOUND

            readForceOutbound(forceOutboundDelegate) && handling != SpecificNotificationHandling.IGNORE ->
                SyncDirective.FORCE_OUTBOUND_PRIORITY_0

            else -> SyncDirective.FOLLOW_DEFAULT
        }
        onSave(
            SpecificBehaviorRule(
                id = initialRule?.id ?: UUID.randomUUID().toString(),
                order = initialRule?.order ?: 0,
                name = finalNameCandidate,
                enabled = readEnabled(enabledDelegate),
                linkedToFeed = true,
                feedPresetId = preset.id,
                feedPresetName = preset.name,
                filter = filter,
                action = SpecificBehaviorAction(
                    handlingMode = handling,
                    repostNotificationPriority = if (handling == SpecificNotificationHandling.REPOST) {
                        // The override is kept only for REPOST handling; any other mode stores
                        // null even when the override state holds a value.
                        repostPriorityOverride
                    } else {
                        null
                    },
                    syncDirective = syncDirective,
                    forceKeepUntilManualDismiss = readKeepUntilManual(keepUntilManualDelegate),
                ),
            ),
        )
    }
}
