/*
 * Converts between stored notification behavior rows and in-memory rules. `toRule` reads a
 * behavior joined with its filter preset and parses the preset's separator-joined strings and
 * encoded text patterns into typed sets and matchers. `toEntity` writes a rule back as a behavior
 * row, storing each enum by its name so that `parseEnum` can read it again.
 * `encodeTextMatchersAsRegex` and `decodeTextFilterRegex` form a pair over the lookahead text
 * format.
 */
package com.prinotra.app.data.notifications.storage

import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorAction
import com.prinotra.app.data.notifications.rules.SpecificBehaviorFilter
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.rules.SyncDirective
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.rules.TextMatcher
import com.prinotra.app.preferences.RepostNotificationPriority

private const val FILTER_PRESET_SEPARATOR = "\u001F"

// Matches one encoded text matcher: a blank marker or a quoted (\Q...\E) lookahead per match mode.
private val TEXT_FILTER_TOKEN = Regex(
    "\\(\\?=blank\\)|" +
    "\\(\\?=\\\\A\\\\Q((?:(?!\\\\E).)*?)\\\\E\\\\z\\)|" +
    "\\(\\?=\\\\A\\\\Q(.*?)\\\\E\\)|" +
    "\\(\\?=\\.\\*\\\\Q(.*?)\\\\E\\)|" +
    "\\(\\?!\\.\\*\\\\Q(.*?)\\\\E\\)"
)

/**
 * Only the first text filter's title and text patterns are read; any later text filters are
 * ignored. A missing extended filter makes every set empty and both tri-state fields null.
 */
fun SpecificBehaviorWithFilter.toRule(): SpecificBehaviorRule {
    val firstTextFilter = filter.textFilters.firstOrNull()
    val extendedFilter = filter.extended
    val packages = parseStringSet(extendedFilter?.appPackages.orEmpty())
    // A missing text filter gives empty strings, which decode to no matchers.
    val titleRegexes = firstTextFilter?.title.orEmpty()
    val bodyRegexes = firstTextFilter?.text.orEmpty()

    return SpecificBehaviorRule(
        id = behavior.id,
        order = behavior.orderInList,
        name = behavior.name,
        isSystem = behavior.origin == "system",
        enabled = behavior.enabled,
        stopOnMatch = behavior.stopOnMatch,
        filterPresetId = filter.id,
        filterPresetName = filter.name,
        filter = SpecificBehaviorFilter(
            sourceApps = packages,
            titleMatchers = decodeTextFilterRegex(titleRegexes),
            textMatchers = decodeTextFilterRegex(bodyRegexes),
            categories = parseStringSet(extendedFilter?.categories.orEmpty()),
            priorities = parseIntSet(extendedFilter?.priorities.orEmpty()),
            origins = parseOrigins(extendedFilter?.origins.orEmpty()),
            originDeviceIds = parseStringSet(extendedFilter?.deviceIds.orEmpty()),
            appChannelIds = parseStringSet(extendedFilter?.channelIds.orEmpty()),
            hasActions = parseActionModeToBoolean(
                rawActionMode = extendedFilter?.hasActions.orEmpty(),
                rawActionLabels = extendedFilter?.actions.orEmpty()
            ),
            actionLabels = parseStringSet(extendedFilter?.actions.orEmpty()),
            isGrouping = parseGroupingMode(extendedFilter?.isGrouping.orEmpty())
        ),
        action = SpecificBehaviorAction(
            handling = parseEnum(
                raw = behavior.handling,
                fallback = SpecificNotificationHandling.STORE,
                entries = SpecificNotificationHandling.entries
            ),
            repostPriorityOverride = behavior.repostPriorityOverride?.let { raw ->
                parseEnum(raw, RepostNotificationPriority.DEFAULT, RepostNotificationPriority.entries)
            },
            syncDirective = parseEnum(
                raw = behavior.syncDirective,
                fallback = SyncDirective.FOLLOW_DEFAULT,
                entries = SyncDirective.entries
            ),
            keepUntilManual = behavior.keepUntilManual
        )
    )
}

/**
 * The rule's filter is not written here, only its preset id as filterId.
 */
fun SpecificBehaviorRule.toEntity(): SpecificBehaviorEntity {
    return SpecificBehaviorEntity(
        id = id,
        orderInList = order,
        name = name,
        enabled = enabled,
        stopOnMatch = stopOnMatch,
        filterId = filterPresetId,
        handling = action.handling.name,
        repostPriorityOverride = action.repostPriorityOverride?.name,
        syncDirective = action.syncDirective.name,
        keepUntilManual = action.keepUntilManual
    )
}

/**
 * Splits on the separator, trims each part, drops empty parts and removes duplicates, so "a", "
 * b", "" and "a" give {a, b}.
 */
private fun parseStringSet(raw: String): Set<String> {
    if (raw.isBlank()) return emptySet()
    return raw.split(FILTER_PRESET_SEPARATOR)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toSet()
}

/**
 * Parts that are not integers are dropped silently.
 */
private fun parseIntSet(raw: String): Set<Int> {
    return parseStringSet(raw).mapNotNull { it.toIntOrNull() }.toSet()
}

/**
 * Names must match an entry exactly, including case, or they are dropped.
 */
private fun parseOrigins(raw: String): Set<DeviceOrigin> {
    return parseStringSet(raw)
        .mapNotNull { item -> DeviceOrigin.entries.firstOrNull { it.name == item } }
        .toSet()
}

/**
 * An explicit mode wins; otherwise any action label implies true, since a label can only match a
 * notification that has actions, and null means no constraint.
 */
private fun parseActionModeToBoolean(rawActionMode: String, rawActionLabels: String): Boolean? {
    return when (rawActionMode.trim()) {
        "HAS_ACTIONS" -> true
        "NO_ACTIONS" -> false
        else -> if (parseStringSet(rawActionLabels).isNotEmpty()) true else null
    }
}

private fun parseGroupingMode(raw: String): Boolean? {
    return when (raw.trim()) {
        "IS_GROUPING" -> true
        "NOT_GROUPING" -> false
        else -> null
    }
}

/**
 * Public access to the private grouping parser.
 */
fun parseGroupingFilterMode(raw: String): Boolean? {
    return parseGroupingMode(raw)
}

/**
 * IS_BLANK ignores the value; any other mode with a blank value gives null, so no empty matcher is
 * created.
 */
fun toBehaviorTextMatcher(value: String, mode: TextMatchMode): TextMatcher? {
    if (mode == TextMatchMode.IS_BLANK) {
        return TextMatcher("", TextMatchMode.IS_BLANK)
    }
    val cleaned = value.trim()
    return if (cleaned.isBlank()) null else TextMatcher(cleaned, mode)
}

/**
 * Compares against each entry's exact name and returns fallback on no match.
 */
private fun <T : Enum<T>> parseEnum(
    raw: String,
    fallback: T,
    entries: List<T>
): T {
    return entries.firstOrNull { it.name == raw } ?: fallback
}

/**
 * Reads tokens in order and skips any text between them that matches no alternative. The EXACT
 * alternative is tried before STARTS_WITH, so "(?=\A\QHi\E\z)" decodes as EXACT "Hi", not as
 * STARTS_WITH.
 */
fun decodeTextFilterRegex(raw: String): List<TextMatcher> {
    if (raw.isBlank()) return emptyList()
    return TEXT_FILTER_TOKEN.findAll(raw).map { token ->
        val value = token.value
        when {
            value == "(?=blank)" -> TextMatcher("", TextMatchMode.IS_BLANK)
            value.startsWith("(?=\\A") && value.endsWith("\\z)") -> TextMatcher(token.groupValues[1], TextMatchMode.EXACT)
            value.startsWith("(?=\\A") -> TextMatcher(token.groupValues[2], TextMatchMode.STARTS_WITH)
            value.startsWith("(?=.*") -> TextMatcher(token.groupValues[3], TextMatchMode.CONTAINS)
            else -> TextMatcher(token.groupValues[4], TextMatchMode.NOT_CONTAINS)
        }
    }.toList()
}

/**
 * Matchers are joined with nothing between them, so all lookaheads must hold together. For
 * example, CONTAINS "Sale" gives (?=.*\QSale\E), because Regex.escape quotes the value with
 * \Q...\E, which the decoder expects.
 */
fun encodeTextMatchersAsRegex(matchers: List<TextMatcher>): String {
    if (matchers.isEmpty()) return ""
    return matchers.joinToString(separator = "") { matcher ->
        when (matcher.mode) {
            TextMatchMode.IS_BLANK -> "(?=blank)"
            TextMatchMode.EXACT -> "(?=\\A${Regex.escape(matcher.value)}\\z)"
            TextMatchMode.STARTS_WITH -> "(?=\\A${Regex.escape(matcher.value)})"
            TextMatchMode.CONTAINS -> "(?=.*${Regex.escape(matcher.value)})"
            TextMatchMode.NOT_CONTAINS -> "(?!.*${Regex.escape(matcher.value)})"
        }
    }
}
