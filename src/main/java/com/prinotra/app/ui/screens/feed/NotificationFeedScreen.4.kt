/*
 * Converts feed filter selections into matcher objects and decides which notifications pass, and
 * lets Compose keep list-based filter state across recreation. The savers flatten each state
 * object into nested lists of strings and booleans, and restore them by reading fixed positions.
 * Live selections go through filterFeedVisibleNotifications. A stored preset goes through
 * notificationMatchesFeedFilterPreset, which decodes every text row and every extended row into
 * SpecificBehaviorFilter objects and tests each one.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorFilter
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.rules.TextMatcher
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationRecord
import com.prinotra.app.data.notifications.storage.SpecificBehaviorWithFilter
import com.prinotra.app.data.notifications.storage.TextFilterEntity
import com.prinotra.app.data.notifications.storage.decodeTextFilterRegex
import com.prinotra.app.data.notifications.storage.parseGroupingFilterMode

/**
 * Saves value, mode and the AND blocks as [value, modeName] pairs, and restore reads them back by
 * the same index. TextMatchMode.valueOf throws if a saved name no longer exists.
 */
private fun textOrBlockSaver(): Saver<TextOrBlockState, Any> = listSaver(
    save = {
        listOf(it.value, it.mode, it.andBlocks.map { m -> listOf(m.value, m.mode.name) })
    },
    restore = { saved ->
        val value = saved[0] as String
        val mode = saved[1] as String
        @Suppress("UNCHECKED_CAST")
        val blocks = (saved[2] as List<List<String>>).map { data -> TextMatcher(data[0], TextMatchMode.valueOf(data[1])) }
        TextOrBlockState(value, mode, blocks)
    }
)
/**
 * Each element uses the same positional layout as textOrBlockSaver, so a change to one saver must
 * be made in the other.
 */
private fun textOrBlockListSaver(): Saver<List<TextOrBlockState>, Any> = listSaver(
    save = {
        it.map { o -> listOf(o.value, o.mode, o.andBlocks.map { m -> listOf(m.value, m.mode.name) }) }
    },
    restore = { saved ->
        saved.map { data ->
            val value = data[0] as String
            val mode = data[1] as String
            @Suppress("UNCHECKED_CAST")
            val blocks = (data[2] as List<List<String>>).map { d -> TextMatcher(d[0], TextMatchMode.valueOf(d[1])) }
            TextOrBlockState(value, mode, blocks)
        }
    }
)
/**
 * Positions 0 to 3 hold action, linkAction, quickReplyMode and hasQuickReply. Changing the order
 * on only one side breaks restore.
 */
private fun extendedOrBlockListSaver(): Saver<List<ExtendedOrBlockState>, Any> = listSaver(
    save = { list -> list.map { listOf(it.action, it.linkAction, it.quickReplyMode, it.hasQuickReply) } },
    restore = { saved -> saved.map { ExtendedOrBlockState(it[0] as String, it[1] as String, it[2] as String, it[3] as Boolean) } }
)
/**
 * The states list is stored as it is at position 2 and cast back without any check.
 */
private fun stateOrBlockListSaver(): Saver<List<StateOrBlockState>, Any> = listSaver(
    save = { list -> list.map { listOf(it.action, it.linkAction, it.states) } },
    restore = { saved ->
        saved.map {
            @Suppress("UNCHECKED_CAST")
            StateOrBlockState(it[0] as String, it[1] as String, it[2] as List<String>)
        }
    }
)
/**
 * The base matcher comes first, and each AND value is paired with the mode name at the same index.
 * A missing or unknown name falls back to CONTAINS. Blank values are dropped unless their mode is
 * IS_BLANK. Example: base "" CONTAINS, andValues ["a", " "], andModeNames ["foo"] gives [a
 * CONTAINS].
 */
private fun buildTextMatchers(baseValue: String, baseMode: TextMatchMode, andValues: List<String>, andModeNames: List<String>): List<TextMatcher> {
    val all = listOf(TextMatcher(baseValue, baseMode)) + andValues.mapIndexed { i, v ->
        TextMatcher(v, andModeNames.getOrNull(i)?.let { name -> TextMatchMode.entries.firstOrNull { it.name == name } } ?: TextMatchMode.CONTAINS)
    }
    return all.filterNot { it.mode != TextMatchMode.IS_BLANK && it.value.trim().isBlank() }
}

/**
 * Only these four names survive, and order and duplicates are kept.
 */
private fun sanitizeOutboundStates(states: List<String>): List<String> {
    val allowed = setOf("pending", "success", "rejected", "failed")
    return states.filter { it in allowed }
}
/**
 * Falls back to the id when the name is blank.
 */
fun buildAppliedBehaviorOptionLabel(option: SpecificBehaviorWithFilter): String {
    return option.behavior.name.ifBlank { option.behavior.id }
}
private fun buildFeedOriginSet(selectedOrigins: List<String>): Set<DeviceOrigin> {
    // Unknown names are skipped because valueOf throws on them.
    return selectedOrigins.mapNotNull { name -> runCatching { DeviceOrigin.valueOf(name) }.getOrNull() }.toSet()
}
private fun buildFeedOriginDeviceIdFilters(selectedOrigins: List<String>, selectedOriginDeviceIds: List<String>): Set<String> {
    // Device ids only apply when "EXTERNAL" is among the selected origins. They are trimmed,
    // blanks are removed and duplicates collapse.
    if (!selectedOrigins.contains("EXTERNAL")) return emptySet()
    return selectedOriginDeviceIds.map { it.trim() }.filter { it.isNotBlank() }.toSet()
}
internal fun filterFeedVisibleNotifications(
    notifications: List<NotificationRecord>,
    localDeviceId: String,
    advancedFilters: List<SpecificBehaviorFilter>,
    selectedStateBlocks: List<StateOrBlockState>,
    currentLinkedNetworkId: String
): List<NotificationRecord> {
    // An empty advancedFilters list lets every notification through. An empty selectedStateBlocks
    // list lets nothing through, because any on an empty list is false.
    return notifications.filter { notification ->
        val advancedOk = advancedFilters.isEmpty() || advancedFilters.any { notification.matchesSpecificBehaviorLikeFilter(it, localDeviceId) }
        val stateOk = selectedStateBlocks.any { notification.matchesFeedStateBlock(it, localDeviceId, currentLinkedNetworkId) }
        advancedOk && stateOk
    }
}

fun notificationMatchesFeedFilterPreset(
    notification: NotificationRecord,
    preset: FeedFilterWithRelations,
    localDeviceId: String
): Boolean {
    // A single null entry stands for "no extended constraints", so each text row still yields one
    // filter built from empty strings.
    val orderedExtended = preset.extendedOrdered.ifEmpty { listOf(null) }
    val orderedStates = preset.stateOrdered
    // With no text rows, one default row is used so the extended rows still produce filters.
    val orderedText = preset.textFilters.sortedBy { it.orIndex }.ifEmpty { listOf(TextFilterEntity(feedFilterId = preset.id, orIndex = 0)) }
    // Builds the cross product of text rows and extended rows. For example, 2 text rows and 3
    // extended rows give 6 filters, and the notification passes if any one of them matches.
    val textExtendedMatchers = orderedText.flatMap { text ->
        val titles = decodeTextFilterRegex(text.title)
        val texts = decodeTextFilterRegex(text.text)
        orderedExtended.map { ext ->
            val origins = decodeFilterList(ext?.origins ?: "")
            SpecificBehaviorFilter(
                appPackages = decodeFilterList(ext?.appPackages ?: "").toSet(),
                titles = titles
                    .filterNot { it.mode != TextMatchMode.IS_BLANK && it.value.trim().isBlank() }
                    .map { TextMatcher(it.value, it.mode) },
                texts = texts
                    .filterNot { it.mode != TextMatchMode.IS_BLANK && it.value.trim().isBlank() }
                    .map { TextMatcher(it.value, it.mode) },
                categories = decodeFilterList(ext?.categories ?: "").toSet(),
                importanceLevels = decodeFilterList(ext?.priorities ?: "").mapNotNull { it.toIntOrNull() }.toSet(),
                originDevices = buildFeedOriginSet(origins),
                originDeviceIds = buildFeedOriginDeviceIdFilters(origins, decodeFilterList(ext?.deviceIds ?: "")),
                channelIds = decodeFilterList(ext?.channelIds ?: "").toSet(),
                hasActions = parseActionMode(ext?.hasActions ?: "", ext?.actions ?: "").toHasActions(),
                actionLabels = decodeFilterList(ext?.actions ?: "").toSet(),
                isGrouping = parseGroupingFilterMode(ext?.isGrouping ?: "")
            )
        }
    }
    val matchesText = textExtendedMatchers.any { notification.matchesSpecificBehaviorLikeFilter(it, localDeviceId) }
    // Unlike the live feed filter, an empty state list here means no state restriction.
    val matchesStates = orderedStates.isEmpty() || orderedStates.any { notification.matchesSavedPresetStateFilter(it, localDeviceId) }
    return matchesText && matchesStates
}
