/*
 * Decides whether stored notifications satisfy feed filter presets and state blocks, and counts
 * matches per saved preset. Each state matcher combines three conditions, delivery state, the
 * keep-until-manual flag and behavior mode, and both state matchers hand the delivery check to
 * matchesFeedOutboundStates. Advanced filters are wrapped in a one-rule SpecificBehaviorRule and
 * run through SpecificBehaviorEvaluator, so they are matched the same way specific behaviors are.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorAction
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluationInput
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluator
import com.prinotra.app.data.notifications.rules.SpecificBehaviorFilter
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationRecord
import com.prinotra.app.data.notifications.storage.StateFilterEntity

/**
 * Quick pre-check whether the preset can let local notifications through.
 * It passes when the preset has no extended filter, no origin restriction, or includes the local origin.
 */
fun feedFilterPresetCanPassLocalNotifications(preset: FeedFilterWithRelations): Boolean {
    // A preset without an extended filter places no origin restriction.
    val extended = preset.extended ?: return true
    val selectedOrigins = decodeFilterList(extended.origins ?: "")
    val selectedOriginSet = buildFeedOriginSet(selectedOrigins)
    // No selected origins means no origin restriction.
    if (selectedOriginSet.isEmpty()) return true
    if (DeviceOrigin.LOCAL in selectedOriginSet) return true
    val selectedOriginDeviceIds = buildFeedOriginDeviceIdFilters(
        selectedOrigins = selectedOrigins,
        selectedOriginDeviceIds = decodeFilterList(extended.deviceIds ?: "")
    )
    selectedOriginDeviceIds.isEmpty()
    // A non-empty origin set that lacks the local origin returns false here, whatever device ids
    // were selected.
    return false
}

internal fun computeSavedFilterPresetMatchCounts(
    notifications: List<NotificationRecord>,
    presets: List<FeedFilterWithRelations>,
    localDeviceId: String
): Map<String, Int> {
    // Counts are keyed by preset name, so if two presets share a name, the later preset's count
    // replaces the earlier one.
    return presets.associate { preset ->
        preset.name to notifications.count { notification ->
            notificationMatchesFeedFilterPreset(notification, preset, localDeviceId)
        }
    }
}

private fun NotificationRecord.matchesFeedStateBlock(
    stateBlock: StateOrBlockState,
    localDeviceId: String,
    currentLinkedNetworkId: String?
): Boolean {
    // An empty outbound-state selection leaves delivery state unrestricted.
    val matchesOutboundState = if (stateBlock.selectedOutboundStates.isEmpty()) {
        true
    } else if (
        currentLinkedNetworkId.isNullOrBlank() ||
        networkId.isNullOrBlank() ||
        networkId != currentLinkedNetworkId
    ) {
        // Once outbound states are selected, only notifications on the currently linked network
        // can pass. A missing link, a blank networkId or a different network fails this check.
        false
    } else {
        matchesFeedOutboundStates(stateBlock.selectedOutboundStates, localDeviceId)
    }
    // The keep flag narrows results only when it is switched on.
    val matchesKeepUntilManual = !stateBlock.filterByKeepUntilManual || keepUntilManual
    // DEFAULT outranks SPECIFIC. With modes {DEFAULT, SPECIFIC}, only notifications with no
    // applied behavior pass.
    val matchesBehaviorState = when {
        "DEFAULT" in stateBlock.selectedBehaviorModes -> appliedBehaviorId == null
        "SPECIFIC" !in stateBlock.selectedBehaviorModes -> true
        // Selected behavior ids narrow SPECIFIC to those ids. With no ids, any applied behavior
        // qualifies.
        stateBlock.selectedAppliedBehaviorIds.isNotEmpty() -> appliedBehaviorId in stateBlock.selectedAppliedBehaviorIds
        else -> appliedBehaviorId != null
    }
    return matchesOutboundState && matchesKeepUntilManual && matchesBehaviorState
}

/**
 * Matches against a saved StateFilterEntity. Unlike the state-block check, it does not require the
 * notification to be on the linked network.
 */
private fun NotificationRecord.matchesSavedPresetStateFilter(
    stateFilter: StateFilterEntity,
    localDeviceId: String
): Boolean {
    // Stored states are decoded and sanitized first. If nothing remains, delivery state is
    // unrestricted.
    val matchesOutboundState = sanitizeOutboundStates(decodeFilterList(stateFilter.states))
        .let { sanitizedStates ->
            if (sanitizedStates.isEmpty()) {
                true
            } else {
                matchesFeedOutboundStates(sanitizedStates, localDeviceId)
            }
        }
    val matchesKeepUntilManual = !stateFilter.keep || keepUntilManual
    val behaviorIds = decodeFilterList(stateFilter.behaviorIds)
    // Modes are parsed from the stored string and follow the same precedence as the state-block
    // check.
    val behaviorModes = parseBehaviorModes(stateFilter.behaviors)
    val matchesBehaviorState = when {
        "DEFAULT" in behaviorModes -> appliedBehaviorId == null
        "SPECIFIC" !in behaviorModes -> true
        behaviorIds.isNotEmpty() -> appliedBehaviorId in behaviorIds
        else -> appliedBehaviorId != null
    }
    return matchesOutboundState && matchesKeepUntilManual && matchesBehaviorState
}

private fun NotificationRecord.matchesFeedOutboundStates(
    outboundStates: List<String>,
    localDeviceId: String
): Boolean {
    // A remote notification on a network without any recorded delivery state counts as successful.
    val isLegacyIncompleteOutbound = !networkId.isNullOrBlank() &&
        !envelopeKey.isNullOrBlank() &&
        !deviceId.isNullOrBlank() &&
        deviceId != localDeviceId &&
        outboundState.isNullOrBlank() &&
        inboundState.isNullOrBlank()
    // Selected states are OR-ed, so one matching state is enough. Labels other than the four
    // listed never match.
    return outboundStates.any { selectedState ->
        when (selectedState) {
            "success" -> {
                // "success" covers an acked outbound, a received inbound, or a remote notification
                // that has no recorded state.
                outboundState == "acked" ||
                    inboundState == "received" ||
                    isLegacyIncompleteOutbound
            }
            "failed" -> {
                outboundState == "failed" ||
                    inboundState == "failed"
            }
            "pending" -> outboundState == "pending"
            "rejected" -> outboundState == "rejected"
            else -> false
        }
    }
}

// Runs the filter through a temporary rule so it uses the same matching as specific behaviors.
private fun NotificationRecord.matchesSpecificBehaviorLikeFilter(
    filter: SpecificBehaviorFilter,
    localDeviceId: String
): Boolean {
    // A filter with no criteria matches everything, and the evaluator is skipped.
    if (
        filter.sourceApps.isEmpty() &&
        filter.titleMatcher == null &&
        filter.textMatcher == null &&
        filter.titleMatchers.isEmpty() &&
        filter.textMatchers.isEmpty() &&
        filter.categories.isEmpty() &&
        filter.priorities.isEmpty() &&
        filter.origins.isEmpty() &&
        filter.originDeviceIds.isEmpty() &&
        filter.appChannelIds.isEmpty() &&
        filter.hasActions == null &&
        filter.actionLabels.isEmpty() &&
        filter.isGrouping == null
    ) {
        return true
    }

    val origin = DeviceOrigin.resolve(deviceId, localDeviceId)
    // Local notifications pass a null source device id. Remote ones pass their own deviceId.
    val sourceDeviceId = if (origin == DeviceOrigin.LOCAL) null else deviceId
    // The rule is always enabled at priority 0. Its STORE action only fills the required field,
    // because the caller checks whether the rule matched.
    val behavior = SpecificBehaviorRule(
        id = "feed-advanced-filter",
        name = "Feed advanced filter",
        enabled = true,
        isEnabled = true,
        priority = 0,
        filter = filter,
        action = SpecificBehaviorAction(handling = SpecificNotificationHandling.STORE)
    )
    // The record is evaluated as non-historical, and its notificationKey is used as the local
    // group key.
    val match = SpecificBehaviorEvaluator.evaluate(
        rules = listOf(behavior),
        input = SpecificBehaviorEvaluationInput(
            sourcePackage = packageName,
            title = title,
            text = text,
            category = category,
            priority = priority,
            isHistorical = false,
            origin = origin,
            sourceDeviceId = sourceDeviceId,
            sourceChannelId = channelId,
            actions = actions,
            localGroupKey = notificationKey,
            isGroupSummary = isGroup
        )
    )

    // A non-null result means the single temporary rule matched.
    return match != null
}
