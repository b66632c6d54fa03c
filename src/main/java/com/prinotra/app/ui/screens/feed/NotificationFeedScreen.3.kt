/*
 * Turns filter-editor state into saved presets and persisted filter rows, and fills the editor
 * from a chosen notification. Save requests pass a duplicate-name gate before reaching
 * executeSaveFilterPreset. The three editor block lists (text, extended and state) each map block
 * by block into entity lists, and each row records its block's position as blockIndex. Stored
 * multi-value fields are single strings joined with the unit separator. Small parsers turn stored
 * mode strings back into editor values or nullable booleans.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinotra.app.data.notifications.storage.ExtendedFilterEntity
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.NotificationRecord
import com.prinotra.app.data.notifications.storage.StateFilterEntity
import com.prinotra.app.data.notifications.storage.TextFilterEntity
import com.prinotra.app.data.notifications.storage.encodeTextMatchersAsRegex
import kotlinx.coroutines.CoroutineScope

internal fun proceedWithSave(
    duplicateNameExists: Boolean,
    needsOverwritePrompt: Boolean,
    saveDuplicateNameError: MutableState<String?>,
    saveAsNew: Boolean,
    context: Context,
    nameFormatter: (String, String) -> String,
    scope: CoroutineScope,
    savedFiltersByKey: Map<String, FeedFilterWithRelations>,
    selectionStatsStore: FeedFilterSelectionStatsStore,
    snapshot: FeedFilterSnapshot,
    selectedFilterIdState: MutableState<Long?>,
    savedFilters: State<List<FeedFilterWithRelations>>,
    textOrBlocksState: MutableState<List<TextOrBlockState>>,
    dao: NotificationDao,
    extendedOrBlocksState: MutableState<List<ExtendedOrBlockState>>,
    stateOrBlocksState: MutableState<List<StateOrBlockState>>,
    stateSelectedIndexState: MutableState<Int>,
    newFilterNameState: MutableState<String>,
    filterSnapshotState: MutableState<FeedFilterSnapshot?>,
    presetName: String
) {
    // A duplicate name is reported instead of saved while the overwrite prompt is required.
    if (duplicateNameExists && needsOverwritePrompt) {
        // Only the error state is set here. The editor blocks, the snapshot and the selection stay
        // untouched, so the user can rename and try again.
        saveDuplicateNameError.value = presetName
        return
    }
    // Reached when there is no duplicate, or when a duplicate exists but the prompt is not
    // required. Every remaining parameter is forwarded unchanged.
    executeSaveFilterPreset(saveAsNew, context, nameFormatter, scope, savedFiltersByKey, selectionStatsStore, snapshot, selectedFilterIdState, savedFilters, textOrBlocksState, dao, extendedOrBlocksState, stateOrBlocksState, stateSelectedIndexState, newFilterNameState, filterSnapshotState, presetName)
}

/**
 * Replaces the whole editor with a filter built from one notification. Each block list gets
 * exactly one block, and the editor is detached from any saved preset.
 */
private fun applyNotificationAsFilter(
    fallbackName: String,
    prefillOption: Boolean,
    notificationsState: State<List<NotificationRecord>>,
    textOrBlocksState: MutableState<List<TextOrBlockState>>,
    textSelectedIndexState: MutableState<Int>,
    extendedOrBlocksState: MutableState<List<ExtendedOrBlockState>>,
    extendedSelectedIndexState: MutableState<Int>,
    stateOrBlocksState: MutableState<List<StateOrBlockState>>,
    stateSelectedIndexState: MutableState<Int>,
    newFilterNameState: MutableState<String>,
    autoNameState: MutableState<Boolean>,
    filterSnapshotState: MutableState<FeedFilterSnapshot?>,
    selectedFilterIdState: MutableState<Long?>,
    presetLoadError: MutableState<String?>,
    feedRevision: MutableState<Int>,
    model: NotificationFeedItemUiModel,
    maximal: Boolean = false
) {
    val record = notificationsState.value.firstOrNull { it.id == model.id }
    // The stored record with the same id is preferred over the UI model. The model is the fallback
    // when no record matches.
    val candidate = record?.toAutoFilterCandidate() ?: model.toAutoFilterCandidate()
    // Every loaded notification becomes a candidate, but only the minimal branch uses this list.
    val availableCandidates = notificationsState.value.map { it.toAutoFilterCandidate() }
    if (maximal) {
        // For the maximal prefill, the outbound state, inbound state and applied behavior come
        // from the matching record when there is one. Otherwise they come from the model.
        // keepUntilManual is always taken from the model.
        val matchingRecord = notificationsState.value.firstOrNull { it.id == model.id }
        val prefill = buildMaximalAutoFilterFromNotification(
            candidate,
            fallbackName,
            model.keepUntilManual,
            matchingRecord?.outboundState ?: model.outboundState,
            matchingRecord?.inboundState ?: model.inboundState,
            matchingRecord?.appliedBehaviorId ?: model.appliedBehaviorId,
            prefillOption
        )
        textOrBlocksState.value = listOf(prefill.textOrBlock)
        // Each selected index is reset to 0 because each list now holds exactly one block, so
        // index 0 is the only valid position.
        textSelectedIndexState.value = 0
        extendedOrBlocksState.value = listOf(prefill.extendedOrBlock)
        extendedSelectedIndexState.value = 0
        stateOrBlocksState.value = listOf(prefill.stateOrBlock)
        stateSelectedIndexState.value = 0
    } else {
        val prefill = buildMinimalAutoFilterFromNotification(candidate, availableCandidates, fallbackName)
        textOrBlocksState.value = listOf(prefill.textOrBlock)
        textSelectedIndexState.value = 0
        extendedOrBlocksState.value = listOf(prefill.extendedOrBlock)
        extendedSelectedIndexState.value = 0
        // The minimal prefill leaves state filtering as a single default block.
        stateOrBlocksState.value = listOf(StateOrBlockState())
        stateSelectedIndexState.value = 0
    }
    // Clearing the name, the snapshot, the selected preset id and the load error makes the
    // prefilled filter count as new and unsaved, not as an edit of an existing preset.
    newFilterNameState.value = ""
    resetNewFilterNameAutoMode(autoNameState)
    filterSnapshotState.value = null
    selectedFilterIdState.value = null
    presetLoadError.value = null
    // Incrementing gives the counter a new value, so anything reading feedRevision sees a change
    // after the editor is replaced.
    feedRevision.value = feedRevision.value + 1
}

/**
 * Only the text and extended block lists are compared. State blocks and any other snapshot fields
 * do not affect the result.
 */
private fun FeedFilterSnapshot.equalsIgnoringStateFilters(other: FeedFilterSnapshot): Boolean {
    return textOrBlocks == other.textOrBlocks && extendedOrBlocks == other.extendedOrBlocks
}

// Only the first recognised behavior mode is kept.
private fun parseBehaviorModes(value: String): List<String> {
    if (value.isBlank()) return emptyList()
    return value.split("\u001f")
        .map { it.trim() }
        .filter { it == "DEFAULT" || it == "SPECIFIC" }
        .distinct()
        .take(1)
}

// Stored lists are joined with the unit separator character.
private fun encodeFilterList(values: List<String>): String = values.joinToString("\u001f")

/**
 * Blank entries are dropped, so the round trip is lossy. Encoding ["a", "", "b"] and decoding it
 * gives ["a", "b"].
 */
private fun decodeFilterList(value: String): List<String> {
    if (value.isBlank()) return emptyList()
    return value.split("\u001f").filter { it.isNotBlank() }
}

/**
 * An explicit stored mode wins. Otherwise any stored action label implies HAS_ACTIONS. For
 * example, mode "" with labels "Reply" gives HAS_ACTIONS, while mode "" with blank labels gives
 * null.
 */
private fun parseActionMode(rawActionMode: String, rawActionLabels: String): String? {
    return when (rawActionMode.trim()) {
        "HAS_ACTIONS" -> "HAS_ACTIONS"
        "NO_ACTIONS" -> "NO_ACTIONS"
        else -> if (decodeFilterList(rawActionLabels).isNotEmpty()) "HAS_ACTIONS" else null
    }
}

/**
 * Returns a tri-state value: null for null or for any unrecognised string.
 */
private fun String?.toHasActions(): Boolean? = when (this) {
    "HAS_ACTIONS" -> true
    "NO_ACTIONS" -> false
    else -> null
}

/**
 * Surrounding whitespace is ignored. An empty or unknown stored value becomes null.
 */
private fun parseStoredGroupingMode(raw: String): String? = when (raw.trim()) {
    "IS_GROUPING" -> "IS_GROUPING"
    "NOT_GROUPING" -> "NOT_GROUPING"
    else -> null
}

private fun String?.toGroupingFilter(): Boolean? = when (this) {
    "IS_GROUPING" -> true
    "NOT_GROUPING" -> false
    else -> null
}

/**
 * The inverse of parseStoredGroupingMode. Null or unknown modes are stored as "", which reads back
 * as null.
 */
private fun groupingModeToStorage(mode: String?): String = when (mode) {
    "IS_GROUPING" -> "IS_GROUPING"
    "NOT_GROUPING" -> "NOT_GROUPING"
    else -> ""
}

/**
 * filterId is set to 0L here, while the extended and state builders take it as a parameter.
 * Skipped blocks leave gaps in blockIndex, because the index comes from the block's original
 * position.
 */
private fun buildPersistedTextFilters(orBlocks: List<TextOrBlockState>): List<TextFilterEntity> {
    return orBlocks
        .mapIndexedNotNull { blockIndex, block ->
            val titleRegex = encodeTextMatchersAsRegex(
                buildTextMatchers(block.titleFilterValue, block.titleFilterMode, block.titleAndFilterValues, block.titleAndFilterModes)
            )
            val textRegex = encodeTextMatchersAsRegex(
                buildTextMatchers(block.textFilterValue, block.textFilterMode, block.textAndFilterValues, block.textAndFilterModes)
            )
            // A block whose title and text matchers both encode to blank regexes produces no row.
            // For example, blocks [empty, title "x"] give one entity with blockIndex 1.
            if (titleRegex.isBlank() && textRegex.isBlank()) null
            else TextFilterEntity(filterId = 0L, blockIndex = blockIndex, titleRegex = titleRegex, textRegex = textRegex)
        }
}

/**
 * Priorities are stored as their string form. A null action mode becomes "", and the grouping mode
 * goes through groupingModeToStorage.
 */
internal fun buildPersistedExtendedFilters(filterId: Long, orBlocks: List<ExtendedOrBlockState>): List<ExtendedFilterEntity> {
    return orBlocks
        .mapIndexedNotNull { blockIndex, block ->
            val hasFacetFilter = block.selectedAppPackages.isNotEmpty() ||
                block.selectedCategories.isNotEmpty() ||
                block.selectedPriorities.isNotEmpty() ||
                block.selectedOrigins.isNotEmpty() ||
                block.selectedOriginDeviceIds.isNotEmpty() ||
                block.selectedChannelIds.isNotEmpty() ||
                block.selectedActionMode != null ||
                block.selectedActionLabels.isNotEmpty() ||
                block.selectedGroupingMode != null
            when {
                hasFacetFilter -> ExtendedFilterEntity(
                    filterId = filterId,
                    blockIndex = blockIndex,
                    appPackages = encodeFilterList(block.selectedAppPackages),
                    categories = encodeFilterList(block.selectedCategories),
                    priorities = encodeFilterList(block.selectedPriorities.map { it.toString() }),
                    origins = encodeFilterList(block.selectedOrigins),
                    originDeviceIds = encodeFilterList(block.selectedOriginDeviceIds),
                    channelIds = encodeFilterList(block.selectedChannelIds),
                    actionMode = block.selectedActionMode ?: "",
                    actionLabels = encodeFilterList(block.selectedActionLabels),
                    groupingMode = groupingModeToStorage(block.selectedGroupingMode)
                )
                // A lone block with no facets still produces an empty row, so a single-block
                // filter always yields exactly one entity. With two empty blocks the result is an
                // empty list.
                orBlocks.size == 1 -> ExtendedFilterEntity(
                    filterId = filterId,
                    blockIndex = blockIndex
                )
                else -> null
            }
        }
}

/**
 * selectedAppliedBehaviorIds are written into the row but do not count as a selection. In a filter
 * with several blocks, a block holding only applied ids is dropped.
 */
internal fun buildPersistedStateFilters(filterId: Long, orBlocks: List<StateOrBlockState>): List<StateFilterEntity> {
    return orBlocks.mapIndexedNotNull { blockIndex, block ->
        val hasSelection = block.selectedOutboundStates.isNotEmpty() || block.filterByKeepUntilManual || block.selectedBehaviorModes.isNotEmpty()
        when {
            hasSelection -> StateFilterEntity(
                filterId = filterId,
                blockIndex = blockIndex,
                outboundStates = encodeFilterList(block.selectedOutboundStates),
                keepUntilManual = block.filterByKeepUntilManual,
                behaviorModes = encodeFilterList(block.selectedBehaviorModes),
                appliedBehaviorModeIds = encodeFilterList(block.selectedAppliedBehaviorIds)
            )
            // The same single-block rule as the extended filters applies: one empty block still
            // yields a default row.
            orBlocks.size == 1 -> StateFilterEntity(
                filterId = filterId,
                blockIndex = blockIndex
            )
            else -> null
        }
    }
}

/**
 * Any non-String value, including null, becomes "".
 */
internal fun Any?.savedString(): String = this as? String ?: ""

/**
 * A non-list value becomes an empty list, and non-String elements are dropped silently. For
 * example, listOf("a", 1, null) gives ["a"].
 */
internal fun Any?.savedStringList(): List<String> {
    return (this as? List<*>)?.filterIsInstance<String>() ?: emptyList()
}
