/*
 * Builds prefilled auto-filter states from one notification, for both stored records and feed
 * items, which are first converted into AutoFilterCandidate. The minimal builder tries
 * single-field conditions in a fixed order against a pool of candidates. It keeps a condition only
 * while the target still matches and fewer candidates remain visible. It then adds the shortest
 * unique title and text prefixes. The maximal builder copies every present field of the target,
 * plus envelope and behavior state, without consulting any pool. Every match check goes through
 * matchesCandidate, which wraps the filter in a one-rule evaluation by SpecificBehaviorEvaluator.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorAction
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluationInput
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluator
import com.prinotra.app.data.notifications.rules.SpecificBehaviorFilter
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.rules.TextMatcher
import com.prinotra.app.data.notifications.storage.NotificationRecord

/**
 * Maps the record's actions list onto actionLabels so record and feed sources share one candidate
 * shape.
 */
internal fun NotificationRecord.toAutoFilterCandidate(): AutoFilterCandidate {
    return AutoFilterCandidate(
        id = id,
        packageName = packageName,
        title = title,
        text = text,
        category = category,
        priority = priority,
        deviceId = deviceId,
        channelId = channelId,
        actionLabels = actions
    )
}

/**
 * Takes rawTitle and rawBody as the title and text, so text matchers are built from those fields
 * of the feed item.
 */
internal fun NotificationFeedItemUiModel.toAutoFilterCandidate(): AutoFilterCandidate {
    return AutoFilterCandidate(
        id = id,
        packageName = packageName,
        title = rawTitle,
        text = rawBody,
        category = category,
        priority = priority,
        deviceId = deviceId,
        channelId = channelId,
        actionLabels = actionLabels
    )
}

internal fun buildMinimalAutoFilterFromNotification(
    target: AutoFilterCandidate,
    pool: List<AutoFilterCandidate>,
    localDeviceId: String
): MinimalAutoFilterPrefill {
    // Adds the target when the pool lacks its id, so the later "target still matches" checks can
    // succeed; presence is judged by id only.
    val source = if (pool.any { it.id == target.id }) pool else pool + target
    var textBlock = TextOrBlockState()
    var extendedBlock = ExtendedOrBlockState()
    var visible = source

    // Keeps the new filter only if it still matches the target and narrows the visible set.
    fun tryKeep(
        newExtended: ExtendedOrBlockState = extendedBlock,
        newText: TextOrBlockState = textBlock
    ): Boolean {
        // Once one candidate or fewer is visible there is nothing left to narrow, so every later
        // attempt is refused.
        if (visible.size <= 1) return false
        val filtered = source.filter { candidate ->
            candidate.matchesCandidate(
                textBlock = newText,
                extended = newExtended,
                localDeviceId = localDeviceId
            )
        }
        // A candidate filter is rejected if it drops the target or fails to shrink the set; for
        // example, visible 5 and filtered 5 is refused, while filtered 3 including the target is
        // kept.
        if (filtered.none { it.id == target.id } || filtered.size >= visible.size) return false
        extendedBlock = newExtended
        textBlock = newText
        visible = filtered
        return true
    }

    val origin = DeviceOrigin.resolve(target.deviceId, localDeviceId)
    // Origin is tried first; the Boolean result of each tryKeep is ignored, and a refused step
    // simply leaves the state unchanged.
    tryKeep(extendedBlock.copy(selectedOrigins = listOf(origin.name)))
    target.deviceId?.takeIf { it.isNotBlank() }?.let { deviceId ->
        if (origin == DeviceOrigin.EXTERNAL) {
            // Device ids are tried only for external origins and overwrite selectedOrigins with
            // EXTERNAL, since matchesCandidate reads device ids only when EXTERNAL is selected.
            tryKeep(
                extendedBlock.copy(
                    selectedOrigins = listOf(DeviceOrigin.EXTERNAL.name),
                    selectedOriginDeviceIds = listOf(deviceId)
                )
            )
        }
    }
    target.category?.takeIf { it.isNotBlank() }?.let { category ->
        tryKeep(extendedBlock.copy(selectedCategories = listOf(category)))
    }
    // The package name is tried without a blank check, unlike the optional fields around it.
    tryKeep(extendedBlock.copy(selectedAppPackages = listOf(target.packageName)))
    target.channelId?.takeIf { it.isNotBlank() }?.let { channelId ->
        tryKeep(extendedBlock.copy(selectedChannelIds = listOf(channelId)))
    }
    target.priority?.let { priority ->
        tryKeep(extendedBlock.copy(selectedPriorities = listOf(priority)))
    }
    // These mode strings must equal the ones matchesCandidate maps to hasActions; any other value
    // means no action condition.
    tryKeep(
        extendedBlock.copy(
            selectedActionMode = if (target.actionLabels.any { it.isNotBlank() }) {
                "HAS_ACTIONS"
            } else {
                "NO_ACTIONS"
            }
        )
    )
    if (visible.size > 1) {
        // Unlike tryKeep, the title matcher is kept whenever the target still matches, even if the
        // visible set does not shrink; a blank title yields an IS_BLANK matcher.
        uniqueTextMatcher(target.title, visible.map { it.title }).let { matcher ->
            val newText = textBlock.copy(
                titleFilterValue = matcher.value,
                titleFilterMode = matcher.mode
            )
            val filtered = source.filter { it.matchesCandidate(newText, extendedBlock, localDeviceId) }
            if (filtered.any { it.id == target.id }) {
                textBlock = newText
                visible = filtered
            }
        }
    }
    if (visible.size > 1) {
        // Runs against the set already narrowed by the title, so the text prefix only needs to
        // separate the target from what is left.
        uniqueTextMatcher(target.text, visible.map { it.text }).let { matcher ->
            val newText = textBlock.copy(
                textFilterValue = matcher.value,
                textFilterMode = matcher.mode
            )
            val filtered = source.filter { it.matchesCandidate(newText, extendedBlock, localDeviceId) }
            if (filtered.any { it.id == target.id }) {
                textBlock = newText
                visible = filtered
            }
        }
    }
    // Guarantees the result always names an origin, even when the origin step was refused because
    // the pool held one candidate.
    if (extendedBlock.selectedOrigins.isEmpty()) {
        extendedBlock = extendedBlock.copy(selectedOrigins = listOf(origin.name))
    }
    return MinimalAutoFilterPrefill(
        textOrBlock = textBlock,
        extendedOrBlock = extendedBlock
    )
}

/**
 * Sets every condition the target can supply, so the result is as narrow as the fields allow.
 */
internal fun buildMaximalAutoFilterFromNotification(
    target: AutoFilterCandidate,
    localDeviceId: String,
    keepUntilManual: Boolean,
    outboundState: String?,
    inboundState: String?,
    appliedBehaviorId: String?,
    includeEnvelopeState: Boolean
): MaximalAutoFilterPrefill {
    val origin = DeviceOrigin.resolve(target.deviceId, localDeviceId)
    val extendedBlock = ExtendedOrBlockState(
        selectedAppPackages = listOf(target.packageName),
        selectedOrigins = listOf(origin.name),
        selectedActionMode = if (target.actionLabels.any { it.isNotBlank() }) "HAS_ACTIONS" else "NO_ACTIONS",
        selectedOriginDeviceIds = if (origin == DeviceOrigin.EXTERNAL) {
            // A device id is listed only for an external origin with a non-blank id, otherwise the
            // list is empty.
            target.deviceId?.takeIf { it.isNotBlank() }?.let(::listOf).orEmpty()
        } else {
            emptyList()
        },
        selectedCategories = target.category?.takeIf { it.isNotBlank() }?.let(::listOf).orEmpty(),
        selectedChannelIds = target.channelId?.takeIf { it.isNotBlank() }?.let(::listOf).orEmpty(),
        selectedPriorities = target.priority?.let(::listOf).orEmpty()
    )
    val textBlock = TextOrBlockState(
        titleFilterValue = target.title?.trim().orEmpty().takeIf { it.isNotBlank() }.orEmpty(),
        titleFilterMode = if (target.title?.trim().isNullOrBlank()) TextMatchMode.IS_BLANK else TextMatchMode.STARTS_WITH,
        textFilterValue = target.text?.trim().orEmpty().takeIf { it.isNotBlank() }.orEmpty(),
        textFilterMode = if (target.text?.trim().isNullOrBlank()) TextMatchMode.IS_BLANK else TextMatchMode.STARTS_WITH
    )
    // The outbound state wins; the inbound state is read only when the outbound one is null or
    // unrecognized. For example, outbound "ACKED" gives "success", and outbound null with inbound
    // "Received" also gives "success", since both are lowercased first.
    val outboundEnvelopeState = when (outboundState?.lowercase()) {
        "acked" -> "success"
        "failed" -> "failed"
        "pending" -> "pending"
        "rejected" -> "rejected"
        else -> when (inboundState?.lowercase()) {
            "received" -> "success"
            "failed" -> "failed"
            else -> null
        }
    }
    // Whitespace-only ids count as absent, which selects the DEFAULT behavior mode and an empty id
    // list.
    val appliedBehaviorIdSafe = appliedBehaviorId?.trim()?.takeIf { it.isNotBlank() }
    val stateBlock = StateOrBlockState(
        selectedOutboundStates = if (includeEnvelopeState) {
            outboundEnvelopeState?.let(::listOf).orEmpty()
        } else {
            emptyList()
        },
        filterByKeepUntilManual = keepUntilManual,
        selectedBehaviorModes = listOf(if (appliedBehaviorIdSafe != null) "SPECIFIC" else "DEFAULT"),
        selectedAppliedBehaviorIds = appliedBehaviorIdSafe?.let(::listOf).orEmpty()
    )
    return MaximalAutoFilterPrefill(
        textOrBlock = textBlock,
        extendedOrBlock = extendedBlock,
        stateOrBlock = stateBlock
    )
}

/**
 * Returns the shortest word prefix of the target that matches exactly one candidate text. For
 * example, with target "Build failed on main" and candidates "Build passed", "Build failed on
 * main" and "Build failed on dev": "Build" matches 3, "Build failed" matches 2, "Build failed on"
 * matches 2, and "Build failed on main" matches 1, so it is returned.
 */
internal fun uniqueTextMatcher(targetText: String?, candidateTexts: List<String?>): TextMatcher {
    val normalizedTarget = targetText?.trim().orEmpty()
    if (normalizedTarget.isEmpty()) return TextMatcher(value = "", mode = TextMatchMode.IS_BLANK)
    val words = normalizedTarget.split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return TextMatcher(value = "", mode = TextMatchMode.IS_BLANK)
    for (wordCount in 1..words.size) {
        val prefix = words.take(wordCount).joinToString(" ")
        // Requires a count of exactly one, so callers pass a list that includes the target's own
        // text for that one match to be the target.
        if (countTextMatches(candidateTexts, prefix, TextMatchMode.STARTS_WITH) == 1) {
            return TextMatcher(prefix, TextMatchMode.STARTS_WITH)
        }
    }
    // Reached when no prefix is unique, for example when duplicates share the full text; it
    // returns all words joined by single spaces.
    return TextMatcher(words.joinToString(" "), TextMatchMode.STARTS_WITH)
}

private fun countTextMatches(candidateTexts: List<String?>, needle: String, mode: TextMatchMode): Int {
    return candidateTexts.count { text -> text.matchesTextValue(TextMatcher(needle, mode)) }
}

private fun String?.matchesTextValue(matcher: TextMatcher): Boolean {
    // IS_BLANK is tested before the null branch, so null and whitespace-only text both count as
    // blank.
    if (matcher.mode == TextMatchMode.IS_BLANK) return isNullOrBlank()
    val value = matcher.value
    return when (this) {
        // A null text matches only NOT_CONTAINS, because it contains nothing.
        null -> matcher.mode == TextMatchMode.NOT_CONTAINS
        else -> when (matcher.mode) {
            TextMatchMode.EXACT -> this == value
            TextMatchMode.STARTS_WITH -> startsWith(value)
            TextMatchMode.CONTAINS -> contains(value)
            TextMatchMode.NOT_CONTAINS -> !contains(value)
            TextMatchMode.IS_BLANK -> isBlank()
        }
    }
}

private fun AutoFilterCandidate.matchesCandidate(
    textBlock: TextOrBlockState,
    extended: ExtendedOrBlockState,
    localDeviceId: String
): Boolean {
    // Origin names that are not DeviceOrigin constants are dropped instead of throwing.
    val selectedOrigins = extended.selectedOrigins
        .mapNotNull { raw -> runCatching { DeviceOrigin.valueOf(raw) }.getOrNull() }
        .toSet()
    // Device ids take effect only while EXTERNAL is selected; trimmed blank ids are discarded.
    val selectedOriginDeviceIds = if (DeviceOrigin.EXTERNAL.name in extended.selectedOrigins) {
        extended.selectedOriginDeviceIds.mapNotNull { raw -> raw.trim().takeIf { it.isNotBlank() } }.toSet()
    } else {
        emptySet()
    }
    val titleMatchers = buildList {
        // A matcher is added only for IS_BLANK or a non-blank value, so an empty value in another
        // mode means no title condition.
        if (textBlock.titleFilterMode == TextMatchMode.IS_BLANK || textBlock.titleFilterValue.isNotBlank()) {
            add(TextMatcher(textBlock.titleFilterValue, textBlock.titleFilterMode))
        }
    }
    val textMatchers = buildList {
        if (textBlock.textFilterMode == TextMatchMode.IS_BLANK || textBlock.textFilterValue.isNotBlank()) {
            add(TextMatcher(textBlock.textFilterValue, textBlock.textFilterMode))
        }
    }
    val behaviorFilter = SpecificBehaviorFilter(
        sourceApps = extended.selectedAppPackages.toSet(),
        titleMatchers = titleMatchers,
        textMatchers = textMatchers,
        categories = extended.selectedCategories.toSet(),
        priorities = extended.selectedPriorities.toSet(),
        origins = selectedOrigins,
        originDeviceIds = selectedOriginDeviceIds,
        appChannelIds = extended.selectedChannelIds.toSet(),
        hasActions = when (extended.selectedActionMode) {
            "HAS_ACTIONS" -> true
            "NO_ACTIONS" -> false
            else -> null
        }
    )
    // With no condition at all, every candidate is treated as a match without calling the
    // evaluator.
    if (
        behaviorFilter.sourceApps.isEmpty() &&
        behaviorFilter.titleMatchers.isEmpty() &&
        behaviorFilter.textMatchers.isEmpty() &&
        behaviorFilter.categories.isEmpty() &&
        behaviorFilter.priorities.isEmpty() &&
        behaviorFilter.origins.isEmpty() &&
        behaviorFilter.originDeviceIds.isEmpty() &&
        behaviorFilter.appChannelIds.isEmpty() &&
        behaviorFilter.hasActions == null
    ) {
        return true
    }
    val origin = DeviceOrigin.resolve(deviceId, localDeviceId)
    // A throwaway rule wraps the filter; its STORE action is irrelevant here, because only whether
    // evaluate returns non-null is used.
    val rule = SpecificBehaviorRule(
        id = "auto-filter-prefill",
        order = 0,
        name = "Auto filter prefill",
        enabled = true,
        filter = behaviorFilter,
        action = SpecificBehaviorAction(handling = SpecificNotificationHandling.STORE)
    )
    return SpecificBehaviorEvaluator.evaluate(
        rules = listOf(rule),
        input = SpecificBehaviorEvaluationInput(
            packageName = packageName,
            title = title,
            text = text,
            category = category,
            priority = priority,
            ongoing = false,
            origin = origin,
            originDeviceId = deviceId.takeIf { origin != DeviceOrigin.LOCAL },
            appChannelId = channelId,
            actionLabels = actionLabels
        )
    ) != null
}
