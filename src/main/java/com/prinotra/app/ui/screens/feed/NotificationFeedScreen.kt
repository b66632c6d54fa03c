package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.decodeTextFilterRegex

internal fun presetVersion(state: MutableState<Int>): Int = state.value

internal fun setPresetVersion(state: MutableState<Int>, v: Int) {
    state.value = v
}

private fun textOrBlockStates(state: MutableState<List<TextOrBlockState>>): List<TextOrBlockState> = state.value

private fun selectedTextIndex(state: MutableState<Int>): Int = state.value

private fun setSelectedTextIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun extendedOrBlockStates(state: MutableState<List<ExtendedOrBlockState>>): List<ExtendedOrBlockState> = state.value

private fun selectedExtendedIndex(state: MutableState<Int>): Int = state.value

private fun setSelectedExtendedIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun stateOrBlockStates(state: MutableState<List<StateOrBlockState>>): List<StateOrBlockState> = state.value

private fun selectedStateIndex(state: MutableState<Int>): Int = state.value

private fun setSelectedStateIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun presetName(state: MutableState<String>): String = state.value

private fun isNewFilterNameAuto(state: MutableState<Boolean>): Boolean = state.value

private fun setNewFilterNameAuto(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun appLabelCache(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun stringListA(state: MutableState<List<String>>): List<String> = state.value

private fun stringListB(state: MutableState<List<String>>): List<String> = state.value

private fun filterSnapshot(state: MutableState<FeedFilterSnapshot?>): FeedFilterSnapshot? = state.value

private fun presetId(state: MutableState<Long?>): Long? = state.value

private fun presetNameInput(state: MutableState<String>): String = state.value

private fun newFilterName(state: MutableState<String>): String = state.value

private fun selectedSourceIndex(state: MutableState<Int>): Int = state.value

private fun setSelectedSourceIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun sourceText(state: MutableState<String>): String = state.value

private fun sourceTextB(state: MutableState<String>): String = state.value

private fun selectedPage(state: MutableIntState): Int = state.intValue

private fun selectedItem(state: MutableState<NotificationFeedItemUiModel?>): NotificationFeedItemUiModel? = state.value

private fun updateSelectedTextOrBlock(
    blocksState: MutableState<List<TextOrBlockState>>,
    selectedIndexState: MutableState<Int>,
    transform: (TextOrBlockState) -> TextOrBlockState,
) {
    // If the selected index is outside the list, no block is transformed, but a new list is still
    // written to the state.
    val current = textOrBlockStates(blocksState)
    val selected = selectedTextIndex(selectedIndexState)
    setTextOrBlockStates(
        blocksState,
        current.mapIndexed { index, item ->
            if (index == selected) transform(item) else item
        },
    )
}

private fun updateSelectedExtendedOrBlock(
    blocksState: MutableState<List<ExtendedOrBlockState>>,
    selectedIndexState: MutableState<Int>,
    transform: (ExtendedOrBlockState) -> ExtendedOrBlockState,
) {
    // Same rule as for text blocks: only the selected block changes, and an out-of-range index
    // leaves every block as it was.
    val current = extendedOrBlockStates(blocksState)
    val selected = selectedExtendedIndex(selectedIndexState)
    setExtendedOrBlockStates(
        blocksState,
        current.mapIndexed { index, item ->
            if (index == selected) transform(item) else item
        },
    )
}

private fun updateSelectedStateOrBlock(
    blocksState: MutableState<List<StateOrBlockState>>,
    selectedIndexState: MutableState<Int>,
    transform: (StateOrBlockState) -> StateOrBlockState,
) {
    val current = stateOrBlockStates(blocksState)
    val selected = selectedStateIndex(selectedIndexState)
    setStateOrBlockStates(
        blocksState,
        current.mapIndexed { index, item ->
            if (index == selected) transform(item) else item
        },
    )
}

/** Loads a saved preset into the editor; each section falls back to one empty block. */
private fun applySavedFilterPreset(
    filterStatsStore: FeedFilterSelectionStatsStore,
    textBlocksState: MutableState<List<TextOrBlockState>>,
    textSelectedIndexState: MutableState<Int>,
    extendedBlocksState: MutableState<List<ExtendedOrBlockState>>,
    extendedSelectedIndexState: MutableState<Int>,
    stateBlocksState: MutableState<List<StateOrBlockState>>,
    stateSelectedIndexState: MutableState<Int>,
    presetNameState: MutableState<String>,
    snapshotState: MutableState<FeedFilterSnapshot?>,
    activePresetIdState: MutableState<Long?>,
    presetVersionState: MutableState<Int>,
    preset: FeedFilterWithRelations,
) {
    // OR blocks are rebuilt in orIndex order. In each row the first decoded filter fills the main
    // field and the rest become additional rules, with modes kept as enum names. With no filter at
    // all the field is empty and the mode falls back to CONTAINS.
    val mappedTextBlocks = preset.textFilters
        .sortedBy { it.orIndex }
        .map { row ->
            val titleFilters = decodeTextFilterRegex(row.title)
            val textFilters = decodeTextFilterRegex(row.text)
            TextOrBlockState(
                titleText = titleFilters.firstOrNull()?.value.orEmpty(),
                titleMatchMode = titleFilters.firstOrNull()?.mode ?: TextMatchMode.CONTAINS,
                additionalTitleRules = titleFilters.drop(1).map { it.value },
                additionalTitleRuleModes = titleFilters.drop(1).map { it.mode.name },
                messageText = textFilters.firstOrNull()?.value.orEmpty(),
                messageMatchMode = textFilters.firstOrNull()?.mode ?: TextMatchMode.CONTAINS,
                additionalMessageRules = textFilters.drop(1).map { it.value },
                additionalMessageRuleModes = textFilters.drop(1).map { it.mode.name },
            )
        }
        .ifEmpty { listOf(TextOrBlockState()) }
    val mappedExtendedBlocks = preset.extendedOrdered
        .map { row ->
            ExtendedOrBlockState(
                selectedAppPackages = decodeFilterList(row.appPackages),
                selectedCategories = decodeFilterList(row.categories),
                selectedPriorities = decodeFilterList(row.priorities).mapNotNull { it.toIntOrNull() },
                selectedOrigins = decodeFilterList(row.origins),
                selectedOriginDevices = decodeFilterList(row.deviceIds),
                selectedChannels = decodeFilterList(row.channelIds),
                actionMode = parseActionMode(row.hasActions, row.actions),
                selectedActions = decodeFilterList(row.actions),
                groupingMode = parseStoredGroupingMode(row.isGrouping),
            )
        }
        .ifEmpty { listOf(ExtendedOrBlockState()) }
    val mappedStateBlocks = preset.stateOrdered
        .map { row ->
            val behaviors = parseBehaviorModes(row.behaviors)
            // Rule ids are restored only when the behaviours include "SPECIFIC"; otherwise any
            // stored ids are dropped and the block starts with none.
            val specificBehaviors = behaviors.contains("SPECIFIC")
            StateOrBlockState(
                selectedStates = sanitizeOutboundStates(decodeFilterList(row.states)),
                keepPermanent = row.keep,
                behaviorModes = behaviors,
                selectedBehaviorRuleIds = if (specificBehaviors) decodeFilterList(row.behaviorIds) else emptyList(),
            )
        }
        .ifEmpty { listOf(StateOrBlockState()) }

    setTextOrBlockStates(textBlocksState, mappedTextBlocks)
    // Index 0 always exists here, because ifEmpty leaves each list with at least one block.
    setSelectedTextIndex(textSelectedIndexState, 0)
    setExtendedOrBlockStates(extendedBlocksState, mappedExtendedBlocks)
    setSelectedExtendedIndex(extendedSelectedIndexState, 0)
    setStateOrBlockStates(stateBlocksState, mappedStateBlocks)
    setSelectedStateIndex(stateSelectedIndexState, 0)
    setPresetName(presetNameState, preset.name)
    // The snapshot is built from the same lists and name just placed in the editor, so the two
    // match right after a load.
    setFilterSnapshot(
        snapshotState,
        FeedFilterSnapshot(
            textBlocks = mappedTextBlocks,
            extendedBlocks = mappedExtendedBlocks,
            stateBlocks = mappedStateBlocks,
            filterName = preset.name,
        ),
    )
    setPresetId(activePresetIdState, preset.id)
    // The selection is counted under the preset's name, not its id.
    filterStatsStore.recordSelection(preset.name)
    // Bumped last, after every other field holds the loaded preset, so a reader of the new version
    // sees the complete load. For example, version 3 becomes 4.
    setPresetVersion(presetVersionState, presetVersion(presetVersionState) + 1)
}

private fun pageIndex(state: MutableIntState): Int = state.intValue

/** Turns off automatic naming of the new filter. */
internal fun resetNewFilterNameAutoMode(state: MutableState<Boolean>) {
    // After this the name is no longer set automatically until another handler sets the flag back.
    setNewFilterNameAuto(state, false)
}

private fun mergeAppLabelCache(
    state: MutableState<Map<String, String>>,
    labels: Map<String, String>,
) {
    // An empty batch returns early so no new map is written. When keys repeat, the incoming label
    // replaces the cached one.
    if (labels.isEmpty()) return
    setAppLabelCache(state, appLabelCache(state) + labels)
}

private fun handleFilterPresetNameClear(
    snapshot: String,
    autoState: MutableState<Boolean>,
    mainPresetNameState: MutableState<String>,
) {
    // The first value is the name to show and the second is the new auto-naming flag.
    val cleared = filterPresetNameAfterClear(snapshot)
    setNewFilterNameAuto(autoState, cleared.second)
    setPresetName(mainPresetNameState, cleared.first)
}

private fun handleFilterPresetNameChange(
    snapshot: String,
    autoState: MutableState<Boolean>,
    mainPresetNameState: MutableState<String>,
    value: String,
) {
    // Same pairing as on clear: the name comes first, then the auto-naming flag.
    val (next, auto) = filterPresetNameFromFieldChange(value, snapshot)
    setNewFilterNameAuto(autoState, auto)
    setPresetName(mainPresetNameState, next)
}
