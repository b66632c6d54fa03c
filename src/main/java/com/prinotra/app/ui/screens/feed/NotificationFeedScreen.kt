package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.decodeTextFilterRegex
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.ui.localization.formatLocalizedTemplate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.prinotra.app.data.notifications.storage.ExtendedFilterEntity
import com.prinotra.app.data.notifications.storage.NotificationRecord
import com.prinotra.app.data.notifications.storage.StateFilterEntity
import com.prinotra.app.data.notifications.storage.TextFilterEntity
import com.prinotra.app.data.notifications.storage.encodeTextMatchersAsRegex
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorFilter
import com.prinotra.app.data.notifications.rules.TextMatcher
import com.prinotra.app.data.notifications.storage.SpecificBehaviorWithFilter
import com.prinotra.app.data.notifications.storage.parseGroupingFilterMode
import com.prinotra.app.data.notifications.rules.SpecificBehaviorAction
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluationInput
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluator
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling

/**
 * The getter and setter pairs from here down only read or write the holder's value. presetVersion
 * is incremented on every preset load, so a reader keyed on it reacts to a reload even when the
 * loaded blocks equal the previous ones.
 */
internal fun presetVersion(state: MutableState<Int>): Int = state.value

internal fun setPresetVersion(state: MutableState<Int>, v: Int) {
    state.value = v
}

private fun textOrBlockStates(state: MutableState<List<TextOrBlockState>>): List<TextOrBlockState> = state.value

private fun setTextOrBlockStates(state: MutableState<List<TextOrBlockState>>, value: List<TextOrBlockState>) {
    state.value = value
}

private fun setExtendedOrBlockStates(state: MutableState<List<ExtendedOrBlockState>>, value: List<ExtendedOrBlockState>) {
    state.value = value
}

private fun setStateOrBlockStates(state: MutableState<List<StateOrBlockState>>, value: List<StateOrBlockState>) {
    state.value = value
}

private fun setPresetName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFilterSnapshot(state: MutableState<FeedFilterSnapshot?>, value: FeedFilterSnapshot?) {
    state.value = value
}

private fun setPresetId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setAppLabelCache(state: MutableState<Map<String, String>>, value: Map<String, String>) {
    state.value = value
}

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

/**
 * Builds a new list in which only the element at the selected index is replaced by transform's
 * result, and assigns it, so the holder gets a new value. With 3 blocks and index 1 selected, only
 * block 1 is transformed. An index outside the list, such as -1, matches no element, and an
 * unchanged copy is written.
 */
internal fun updateSelectedTextOrBlock(
    blocksState: MutableState<List<TextOrBlockState>>,
    selectedIndexState: MutableState<Int>,
    transform: (TextOrBlockState) -> TextOrBlockState,
) {
    val current = textOrBlockStates(blocksState)
    val selected = selectedTextIndex(selectedIndexState)
    setTextOrBlockStates(
        blocksState,
        current.mapIndexed { index, item ->
            if (index == selected) transform(item) else item
        },
    )
}

/**
 * Same rule as the text variant, applied to the extended blocks and their selected index.
 */
internal fun updateSelectedExtendedOrBlock(
    blocksState: MutableState<List<ExtendedOrBlockState>>,
    selectedIndexState: MutableState<Int>,
    transform: (ExtendedOrBlockState) -> ExtendedOrBlockState,
) {
    val current = extendedOrBlockStates(blocksState)
    val selected = selectedExtendedIndex(selectedIndexState)
    setExtendedOrBlockStates(
        blocksState,
        current.mapIndexed { index, item ->
            if (index == selected) transform(item) else item
        },
    )
}

/**
 * Same rule again, applied to the state blocks and their selected index.
 */
internal fun updateSelectedStateOrBlock(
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
internal fun applySavedFilterPreset(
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
    // Rows are sorted by orIndex to restore the stored OR order. In each decoded matcher list, the
    // first matcher fills the base field and the rest fill the AND lists, with modes kept as enum
    // names. A title that decodes to two matchers puts the second one in titleAndFilterValues[0]
    // and its mode name in titleAndFilterModes[0]. A title that decodes to nothing gives an empty
    // value with CONTAINS.
    val mappedTextBlocks = preset.textFilters
        .sortedBy { it.orIndex }
        .map { row ->
            val titleFilters = decodeTextFilterRegex(row.title)
            val textFilters = decodeTextFilterRegex(row.text)
            TextOrBlockState(
                titleFilterValue = titleFilters.firstOrNull()?.value.orEmpty(),
                titleFilterMode = titleFilters.firstOrNull()?.mode ?: TextMatchMode.CONTAINS,
                titleAndFilterValues = titleFilters.drop(1).map { it.value },
                titleAndFilterModes = titleFilters.drop(1).map { it.mode.name },
                textFilterValue = textFilters.firstOrNull()?.value.orEmpty(),
                textFilterMode = textFilters.firstOrNull()?.mode ?: TextMatchMode.CONTAINS,
                textAndFilterValues = textFilters.drop(1).map { it.value },
                textAndFilterModes = textFilters.drop(1).map { it.mode.name },
            )
        }
        .ifEmpty { listOf(TextOrBlockState()) }
    // Extended rows are taken in extendedOrdered order. Priorities that do not parse as Int are
    // dropped. The action mode comes from parseActionMode, so stored labels without a stored mode
    // read back as HAS_ACTIONS.
    val mappedExtendedBlocks = preset.extendedOrdered
        .map { row ->
            ExtendedOrBlockState(
                selectedAppPackages = decodeFilterList(row.appPackages),
                selectedCategories = decodeFilterList(row.categories),
                selectedPriorities = decodeFilterList(row.priorities).mapNotNull { it.toIntOrNull() },
                selectedOrigins = decodeFilterList(row.origins),
                selectedOriginDeviceIds = decodeFilterList(row.deviceIds),
                selectedChannelIds = decodeFilterList(row.channelIds),
                selectedActionMode = parseActionMode(row.hasActions, row.actions),
                selectedActionLabels = decodeFilterList(row.actions),
                selectedGroupingMode = parseStoredGroupingMode(row.isGrouping),
            )
        }
        .ifEmpty { listOf(ExtendedOrBlockState()) }
    // States pass through sanitizeOutboundStates, so unknown strings are dropped. Behavior IDs are
    // kept only when the single parsed mode is SPECIFIC; with DEFAULT or no mode they are cleared.
    val mappedStateBlocks = preset.stateOrdered
        .map { row ->
            val behaviors = parseBehaviorModes(row.behaviors)
            val specificBehaviors = behaviors.contains("SPECIFIC")
            StateOrBlockState(
                selectedOutboundStates = sanitizeOutboundStates(decodeFilterList(row.states)),
                filterByKeepUntilManual = row.keep,
                selectedBehaviorModes = behaviors,
                selectedAppliedBehaviorIds = if (specificBehaviors) decodeFilterList(row.behaviorIds) else emptyList(),
            )
        }
        .ifEmpty { listOf(StateOrBlockState()) }

    // Each index goes back to 0 because the new lists can be shorter than the old ones. Index 0 is
    // always valid here, because the ifEmpty fallbacks leave every list with at least one block.
    setTextOrBlockStates(textBlocksState, mappedTextBlocks)
    setSelectedTextIndex(textSelectedIndexState, 0)
    setExtendedOrBlockStates(extendedBlocksState, mappedExtendedBlocks)
    setSelectedExtendedIndex(extendedSelectedIndexState, 0)
    setStateOrBlockStates(stateBlocksState, mappedStateBlocks)
    setSelectedStateIndex(stateSelectedIndexState, 0)
    setPresetName(presetNameState, preset.name)
    // The snapshot is built from the same mapped lists and name that were just placed in the
    // editable holders, so right after a load the two sides hold equal block lists.
    setFilterSnapshot(
        snapshotState,
        FeedFilterSnapshot(
            textOrBlocks = mappedTextBlocks,
            extendedOrBlocks = mappedExtendedBlocks,
            stateOrBlocks = mappedStateBlocks,
            filterPresetName = preset.name,
        ),
    )
    setPresetId(activePresetIdState, preset.id)
    // The stats are recorded under the preset's name, not its id.
    filterStatsStore.recordSelection(preset.name)
    // The version is bumped last, after every other holder has its new value.
    setPresetVersion(presetVersionState, presetVersion(presetVersionState) + 1)
}

private fun pageIndex(state: MutableIntState): Int = state.intValue

/** Turns off automatic naming of the new filter. */
internal fun resetNewFilterNameAutoMode(state: MutableState<Boolean>) {
    setNewFilterNameAuto(state, false)
}

/**
 * Map plus lets incoming labels replace existing keys: {a:"A"} + {a:"B", b:"C"} gives {a:"B",
 * b:"C"}. An empty input returns before any write, so the holder is not assigned a new map.
 */
internal fun mergeAppLabelCache(
    state: MutableState<Map<String, String>>,
    labels: Map<String, String>,
) {
    if (labels.isEmpty()) return
    setAppLabelCache(state, appLabelCache(state) + labels)
}

/**
 * filterPresetNameAfterClear returns a pair. Its second item becomes the auto-name flag and its
 * first becomes the preset name; the flag is written first.
 */
internal fun handleFilterPresetNameClear(
    snapshot: String,
    autoState: MutableState<Boolean>,
    mainPresetNameState: MutableState<String>,
) {
    val cleared = filterPresetNameAfterClear(snapshot)
    setNewFilterNameAuto(autoState, cleared.second)
    setPresetName(mainPresetNameState, cleared.first)
}

internal fun handleFilterPresetNameChange(
    snapshot: String,
    autoState: MutableState<Boolean>,
    mainPresetNameState: MutableState<String>,
    value: String,
) {
    // The pair from filterPresetNameFromFieldChange is destructured into the next name and the
    // auto flag, and they are written in that order.
    val (next, auto) = filterPresetNameFromFieldChange(value, snapshot)
    setNewFilterNameAuto(autoState, auto)
    setPresetName(mainPresetNameState, next)
}

// Saves the current filter as a new preset, appending " (n)" to the typed name until it is unused.
internal fun notificationFeedScreenExecuteSaveCopyFilterPreset(savedFilterPresetByName: Map<String, FeedFilterWithRelations>, scope: CoroutineScope, filterPresetName: MutableState<String>, textOrBlocks: MutableState<List<TextOrBlockState>>, selectionStatsStore: FeedFilterSelectionStatsStore, currentFilterSnapshot: FeedFilterSnapshot, context: Context, resolveText: (String, String) -> String, notificationDao: NotificationDao, extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>, stateOrBlocks: MutableState<List<StateOrBlockState>>, selectionStatsVersion: MutableState<Int>, openedStoredFilterPresetId: MutableState<Long?>, openedStoredFilterSnapshot: MutableState<FeedFilterSnapshot?>) {
    // A name that is empty or only whitespace ends the call before any numbering or writing.
    val trimmedName = filterPresetName.value.trim()
    if (trimmedName.isBlank()) {
        return
    }
    val baseName = trimmedName
    // Suffixes start at 2, and the key lookup is exact. With "Work" and "Work (2)" already saved,
    // the loop tries "Work (2)" and settles on "Work (3)". A name that is not taken is used as
    // typed, with no suffix.
    var candidateName = baseName
    var i = 2
    while (savedFilterPresetByName.containsKey(candidateName)) {
        candidateName = baseName + " (" + i + ")"
        i++
    }
    // The text entities are built from the current blocks before the coroutine starts. The
    // extended and state holders are passed on as holders to persistCopiedFilterPreset, which runs
    // on IO.
    val persistedTextFilters = buildPersistedTextFilters(textOrBlocks.value)
    scope.launch {
        val persistedId: Long =
            withContext(Dispatchers.IO) { persistCopiedFilterPreset(notificationDao, candidateName, persistedTextFilters, extendedOrBlocks, stateOrBlocks) }
        // After the write returns, the editor switches to the copy. The stats are recorded under
        // the final name, the version is bumped, the opened id becomes the new row's id, and the
        // snapshot is copied under the new name.
        selectionStatsStore.recordSelection(candidateName)
        selectionStatsVersion.value = selectionStatsVersion.value + 1
        openedStoredFilterPresetId.value = persistedId
        filterPresetName.value = candidateName
        openedStoredFilterSnapshot.value = currentFilterSnapshot.copy(filterPresetName = candidateName)
        Toast.makeText(
            context,
            formatLocalizedTemplate(
                resolveText("app.feed.toast.saved_copy_template", "Saved copy: {name}"),
                mapOf("name" to candidateName)
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
}

// Saves the current filter under the typed name, overwriting the opened preset when there is one.
internal fun notificationFeedScreenExecuteSaveFilterPreset(isSystemFilter: Boolean, context: Context, resolveText: (String, String) -> String, scope: CoroutineScope, savedFilterPresetByName: Map<String, FeedFilterWithRelations>, selectionStatsStore: FeedFilterSelectionStatsStore, currentFilterSnapshot: FeedFilterSnapshot, openedStoredFilterPresetId: MutableState<Long?>, savedFilterPresets: State<List<FeedFilterWithRelations>>, textOrBlocks: MutableState<List<TextOrBlockState>>, notificationDao: NotificationDao, extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>, stateOrBlocks: MutableState<List<StateOrBlockState>>, selectionStatsVersion: MutableState<Int>, filterPresetName: MutableState<String>, openedStoredFilterSnapshot: MutableState<FeedFilterSnapshot?>, name: String) {
    // The name comes from the parameter, not from the filterPresetName holder; the holder is set
    // to this trimmed name only after a successful write.
    val trimmedName = name.trim()
    if (trimmedName.isBlank()) {
        return
    }
    // A system filter is refused with a toast before any coroutine is launched.
    if (isSystemFilter) {
        Toast.makeText(
            context,
            resolveText(
                "app.feed.toast.system_filter_locked",
                "System filter cannot be modified."
            ),
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    scope.launch {
        // The target id is the opened preset's id if there is one, otherwise the id of a saved
        // preset with the same name, otherwise 0L. If preset 7 "Old" is opened and "New" is typed,
        // the target is 7 and previousName is "Old". If nothing is opened and "Work" exists as id
        // 3, the row with id 3 is targeted.
        val openedPresetId = openedStoredFilterPresetId.value
        val existingPreset = savedFilterPresetByName[trimmedName]
        var previousName: String? = null
        val targetId: Long = openedPresetId ?: existingPreset?.id ?: 0L
        if (openedPresetId != null) {
            previousName = savedFilterPresets.value.firstOrNull { it.id == openedPresetId }?.name
        }
        // Unlike the copy path, the text entities here are built inside the coroutine, on the
        // scope's dispatcher, just before the IO write.
        val persistedTextFilters = buildPersistedTextFilters(textOrBlocks.value)
        val persistedId: Long = withContext(Dispatchers.IO) {
            persistPresetId(
                targetId,
                trimmedName,
                notificationDao,
                persistedTextFilters,
                extendedOrBlocks,
                stateOrBlocks
            )
        }
        // An id of zero or less is treated as a refusal. It shows the same locked-filter toast and
        // leaves the stats, the name, the opened id and the snapshot untouched.
        if (persistedId <= 0L) {
            Toast.makeText(
                context,
                resolveText(
                    "app.feed.toast.system_filter_locked",
                    "System filter cannot be modified."
                ),
                Toast.LENGTH_SHORT
            ).show()
            return@launch
        }
        // On a rename, the stats under the old name are removed. The comparison is case-sensitive,
        // so changing "work" to "Work" also removes the "work" entry.
        if (previousName != null && previousName.equals(trimmedName).not()) {
            selectionStatsStore.removeFilterName(previousName)
        }
        selectionStatsStore.recordSelection(trimmedName)
        // The version bump lets readers of the stats store pick up the recorded name and any
        // removal.
        selectionStatsVersion.value = selectionStatsVersion.value + 1
        openedStoredFilterPresetId.value = persistedId
        filterPresetName.value = trimmedName
        openedStoredFilterSnapshot.value = currentFilterSnapshot.copy(filterPresetName = trimmedName)
        Toast.makeText(
            context,
            formatLocalizedTemplate(
                resolveText("app.feed.toast.saved_filter_template", "Saved filter: {name}"),
                mapOf("name" to trimmedName)
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
}

internal fun proceedWithSave(
    openedPresetIsLinked: Boolean,
    hasNonStateFilterChanges: Boolean,
    pendingBehaviorLinkedSavePresetName: MutableState<String?>,
    openedPresetIsSystem: Boolean,
    context: Context,
    resolveText: (String, String) -> String,
    coroutineScope: CoroutineScope,
    savedFilterPresetByName: Map<String, FeedFilterWithRelations>,
    selectionStatsStore: FeedFilterSelectionStatsStore,
    currentFilterSnapshot: FeedFilterSnapshot,
    openedStoredFilterPresetId: MutableState<Long?>,
    savedFilterPresets: State<List<FeedFilterWithRelations>>,
    textOrBlocks: MutableState<List<TextOrBlockState>>,
    notificationDao: NotificationDao,
    extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>,
    stateOrBlocks: MutableState<List<StateOrBlockState>>,
    selectionStatsVersion: MutableState<Int>,
    filterPresetName: MutableState<String>,
    openedStoredFilterSnapshot: MutableState<FeedFilterSnapshot?>,
    presetName: String
) {
    // Saving a behavior-linked preset with changes outside the state filters asks first.
    if (openedPresetIsLinked && hasNonStateFilterChanges) {
        // The name is kept so the prompt can show it, and nothing is written.
        pendingBehaviorLinkedSavePresetName.value = presetName
        return
    }
    // In the ordinary case, every argument is forwarded in order, and openedPresetIsSystem becomes
    // isSystemFilter.
    notificationFeedScreenExecuteSaveFilterPreset(openedPresetIsSystem, context, resolveText, coroutineScope, savedFilterPresetByName, selectionStatsStore, currentFilterSnapshot, openedStoredFilterPresetId, savedFilterPresets, textOrBlocks, notificationDao, extendedOrBlocks, stateOrBlocks, selectionStatsVersion, filterPresetName, openedStoredFilterSnapshot, presetName)
}

/**
 * Replaces the editor's contents with a filter derived from one feed item. The item is looked up
 * by id among the loaded notifications; when no record matches, the ui model supplies the
 * candidate instead.
 */
internal fun applyNotificationAsFilter(
    localDeviceId: String,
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
    val candidate = record?.toAutoFilterCandidate() ?: model.toAutoFilterCandidate()
    val availableCandidates = notificationsState.value.map { it.toAutoFilterCandidate() }
    // The maximal form also fills a state block. It takes outbound state, inbound state and
    // applied behavior from the record when one is found, and from the model otherwise.
    // keepUntilManual always comes from the model.
    if (maximal) {
        val matchingRecord = notificationsState.value.firstOrNull { it.id == model.id }
        val prefill = buildMaximalAutoFilterFromNotification(
            candidate,
            localDeviceId,
            model.keepUntilManual,
            matchingRecord?.outboundState ?: model.outboundState,
            matchingRecord?.inboundState ?: model.inboundState,
            matchingRecord?.appliedBehaviorId ?: model.appliedBehaviorId,
            prefillOption
        )
        textOrBlocksState.value = listOf(prefill.textOrBlock)
        textSelectedIndexState.value = 0
        extendedOrBlocksState.value = listOf(prefill.extendedOrBlock)
        extendedSelectedIndexState.value = 0
        stateOrBlocksState.value = listOf(prefill.stateOrBlock)
        stateSelectedIndexState.value = 0
    } else {
        // The minimal form also receives the candidates of every loaded notification, and it
        // resets the state section to one empty block.
        val prefill = buildMinimalAutoFilterFromNotification(candidate, availableCandidates, localDeviceId)
        textOrBlocksState.value = listOf(prefill.textOrBlock)
        textSelectedIndexState.value = 0
        extendedOrBlocksState.value = listOf(prefill.extendedOrBlock)
        extendedSelectedIndexState.value = 0
        stateOrBlocksState.value = listOf(StateOrBlockState())
        stateSelectedIndexState.value = 0
    }
    // Afterwards the editor holds an unsaved filter: the name is empty, auto naming is off, the
    // snapshot and the selected preset id are null, and any load error is cleared. The revision
    // bump comes last.
    newFilterNameState.value = ""
    resetNewFilterNameAutoMode(autoNameState)
    filterSnapshotState.value = null
    selectedFilterIdState.value = null
    presetLoadError.value = null
    feedRevision.value = feedRevision.value + 1
}

/**
 * Compares only the text and extended block lists; state blocks and the preset name are ignored.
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

private fun decodeFilterList(value: String): List<String> {
    if (value.isBlank()) return emptyList()
    return value.split("\u001f").filter { it.isNotBlank() }
}

/**
 * An explicit stored mode wins. Otherwise, any stored label implies HAS_ACTIONS, so "" with labels
 * "Reply" gives HAS_ACTIONS, and "" with no labels gives null.
 */
private fun parseActionMode(rawActionMode: String, rawActionLabels: String): String? {
    return when (rawActionMode.trim()) {
        "HAS_ACTIONS" -> "HAS_ACTIONS"
        "NO_ACTIONS" -> "NO_ACTIONS"
        else -> if (decodeFilterList(rawActionLabels).isNotEmpty()) "HAS_ACTIONS" else null
    }
}

/**
 * Turns the action mode into the three-state value used by SpecificBehaviorFilter.hasActions,
 * where null sets no constraint.
 */
private fun String?.toHasActions(): Boolean? = when (this) {
    "HAS_ACTIONS" -> true
    "NO_ACTIONS" -> false
    else -> null
}

/**
 * Stored grouping text other than the two known values reads back as null.
 */
private fun parseStoredGroupingMode(raw: String): String? = when (raw.trim()) {
    "IS_GROUPING" -> "IS_GROUPING"
    "NOT_GROUPING" -> "NOT_GROUPING"
    else -> null
}

/**
 * The same three-state mapping as toHasActions, for the grouping choice.
 */
private fun String?.toGroupingFilter(): Boolean? = when (this) {
    "IS_GROUPING" -> true
    "NOT_GROUPING" -> false
    else -> null
}

/**
 * The reverse of parseStoredGroupingMode: null or an unknown mode is stored as "".
 */
private fun groupingModeToStorage(mode: String?): String = when (mode) {
    "IS_GROUPING" -> "IS_GROUPING"
    "NOT_GROUPING" -> "NOT_GROUPING"
    else -> ""
}

/**
 * Each block's title and text matchers are encoded to regex strings. A block is skipped when both
 * strings are blank, but orIndex keeps the block's position in the editor. With blocks [empty,
 * title "foo"], one entity is written, with orIndex 1.
 */
internal fun buildPersistedTextFilters(orBlocks: List<TextOrBlockState>): List<TextFilterEntity> {
    return orBlocks
        .mapIndexedNotNull { blockIndex, block ->
            val titleRegex = encodeTextMatchersAsRegex(
                buildTextMatchers(block.titleFilterValue, block.titleFilterMode, block.titleAndFilterValues, block.titleAndFilterModes)
            )
            val textRegex = encodeTextMatchersAsRegex(
                buildTextMatchers(block.textFilterValue, block.textFilterMode, block.textAndFilterValues, block.textAndFilterModes)
            )
            if (titleRegex.isBlank() && textRegex.isBlank()) null
            else TextFilterEntity(filterId = 0L, orIndex = blockIndex, title = titleRegex, text = textRegex)
        }
}

/**
 * A block is kept if any facet is selected. When there is only one block, it is written even with
 * nothing selected, as an entity given only filterId and orIndex. With several blocks, empty ones
 * are dropped: of 3 blocks where only the last has a selection, one entity with orIndex 2 is
 * written. Priorities are stored as decimal strings and read back with toIntOrNull.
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
                    orIndex = blockIndex,
                    appPackages = encodeFilterList(block.selectedAppPackages),
                    categories = encodeFilterList(block.selectedCategories),
                    priorities = encodeFilterList(block.selectedPriorities.map { it.toString() }),
                    origins = encodeFilterList(block.selectedOrigins),
                    deviceIds = encodeFilterList(block.selectedOriginDeviceIds),
                    channelIds = encodeFilterList(block.selectedChannelIds),
                    hasActions = block.selectedActionMode ?: "",
                    actions = encodeFilterList(block.selectedActionLabels),
                    isGrouping = groupingModeToStorage(block.selectedGroupingMode)
                )
                orBlocks.size == 1 -> ExtendedFilterEntity(
                    filterId = filterId,
                    orIndex = blockIndex
                )
                else -> null
            }
        }
}

internal fun buildPersistedStateFilters(filterId: Long, orBlocks: List<StateOrBlockState>): List<StateFilterEntity> {
    return orBlocks.mapIndexedNotNull { blockIndex, block ->
        val hasSelection = block.selectedOutboundStates.isNotEmpty() || block.filterByKeepUntilManual || block.selectedBehaviorModes.isNotEmpty()
        when {
            hasSelection -> StateFilterEntity(
                filterId = filterId,
                orIndex = blockIndex,
                states = encodeFilterList(block.selectedOutboundStates),
                keep = block.filterByKeepUntilManual,
                behaviors = encodeFilterList(block.selectedBehaviorModes),
                behaviorIds = encodeFilterList(block.selectedAppliedBehaviorIds)
            )
            orBlocks.size == 1 -> StateFilterEntity(
                filterId = filterId,
                orIndex = blockIndex
            )
            else -> null
        }
    }
}

/**
 * Any value that is not a String reads as "".
 */
internal fun Any?.savedString(): String = this as? String ?: ""

/**
 * A value that is not a list reads as empty, and list elements that are not Strings are dropped.
 */
internal fun Any?.savedStringList(): List<String> {
    return (this as? List<*>)?.filterIsInstance<String>() ?: emptyList()
}

private fun textOrBlockSaver(): Saver<TextOrBlockState, Any> = listSaver(
    save = { TextOrBlockSave(this, it) },
    restore = TextOrBlockSaverLambda
)
/**
 * On restore, only top-level entries that are lists reach TextOrBlockListRestore; other entries
 * are skipped before it sees them. The extended and state savers below follow the same pattern.
 */
private fun textOrBlockListSaver(): Saver<List<TextOrBlockState>, Any> = listSaver(
    save = { TextOrBlockListSave(this, it) },
    restore = { saved -> TextOrBlockListRestore(saved.filterIsInstance<List<Any?>>()) }
)
/**
 * The slot positions must stay in the order ExtendedOrBlockListRestore reads them.
 */
private fun extendedOrBlockListSaver(): Saver<List<ExtendedOrBlockState>, Any> = listSaver(
    save = { ExtendedOrBlockListSave(this, it) },
    restore = { saved -> ExtendedOrBlockListRestore(saved.filterIsInstance<List<Any?>>()) }
)
private fun stateOrBlockListSaver(): Saver<List<StateOrBlockState>, Any> = listSaver(
    save = { StateOrBlockListSave(this, it) },
    restore = { saved -> StateOrBlockListRestore(saved.filterIsInstance<List<Any?>>()) }
)
/**
 * The base matcher comes first. AND values are paired with mode names by index, and a missing or
 * unknown name falls back to CONTAINS. Values ["x", "y"] with modes [] give x CONTAINS and y
 * CONTAINS after the base.
 */
private fun buildTextMatchers(baseValue: String, baseMode: TextMatchMode, andValues: List<String>, andModeNames: List<String>): List<TextMatcher> {
    val all = listOf(TextMatcher(baseValue, baseMode)) + andValues.mapIndexed { i, v ->
        TextMatcher(v, andModeNames.getOrNull(i)?.let { name -> TextMatchMode.entries.firstOrNull { it.name == name } } ?: TextMatchMode.CONTAINS)
    }
    // A matcher is kept if its mode is IS_BLANK or its trimmed value is not blank. A base of ""
    // with CONTAINS is dropped, while "" with IS_BLANK stays.
    return all.filterNot { it.mode != TextMatchMode.IS_BLANK && it.value.trim().isBlank() }
}

private fun sanitizeOutboundStates(states: List<String>): List<String> {
    // The check is a case-sensitive whitelist; order and duplicates in the input are kept.
    val allowed = setOf("pending", "success", "rejected", "failed")
    return states.filter { it in allowed }
}
fun buildAppliedBehaviorOptionLabel(option: SpecificBehaviorWithFilter): String {
    // Falls back to the behavior's id when its name is blank.
    return option.behavior.name.ifBlank { option.behavior.id }
}
private fun buildFeedOriginSet(selectedOrigins: List<String>): Set<DeviceOrigin> {
    // valueOf throws on a name that is not a DeviceOrigin constant, and runCatching turns that
    // into null, so unknown names are dropped silently.
    return selectedOrigins.mapNotNull { name -> runCatching { DeviceOrigin.valueOf(name) }.getOrNull() }.toSet()
}
private fun buildFeedOriginDeviceIdFilters(selectedOrigins: List<String>, selectedOriginDeviceIds: List<String>): Set<String> {
    // Device IDs count only when EXTERNAL is among the selected origins; they are trimmed and
    // blanks are dropped.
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
    // An empty advanced list lets every notification through; otherwise any one filter is enough.
    // State blocks are always tested with any, so an empty block list lets nothing through. The
    // editor lists keep at least one block after both loading paths.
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
    // A missing extended section becomes one null row and a missing text section becomes one row
    // built from only filterId and orIndex, so the cross product below is never empty. With no
    // extended rows, decodeFilterList reads "" and the facets in each filter stay empty.
    val orderedExtended = preset.extendedOrdered.ifEmpty { listOf(null) }
    val orderedStates = preset.stateOrdered
    val orderedText = preset.textFilters.sortedBy { it.orIndex }.ifEmpty { listOf(TextFilterEntity(filterId = preset.id, orIndex = 0)) }
    // Every text row is paired with every extended row, and each pair becomes one
    // SpecificBehaviorFilter: 2 text rows and 3 extended rows give 6 filters. A notification
    // passes the text and extended check if any pair matches.
    val textExtendedMatchers = orderedText.flatMap { text ->
        val titles = decodeTextFilterRegex(text.title)
        val texts = decodeTextFilterRegex(text.text)
        orderedExtended.map { ext ->
            val origins = decodeFilterList(ext?.origins ?: "")
            SpecificBehaviorFilter(
                sourceApps = decodeFilterList(ext?.appPackages ?: "").toSet(),
                titleMatchers = titles
                    .filterNot { it.mode != TextMatchMode.IS_BLANK && it.value.trim().isBlank() }
                    .map { TextMatcher(it.value, it.mode) },
                textMatchers = texts
                    .filterNot { it.mode != TextMatchMode.IS_BLANK && it.value.trim().isBlank() }
                    .map { TextMatcher(it.value, it.mode) },
                categories = decodeFilterList(ext?.categories ?: "").toSet(),
                priorities = decodeFilterList(ext?.priorities ?: "").mapNotNull { it.toIntOrNull() }.toSet(),
                origins = buildFeedOriginSet(origins),
                originDeviceIds = buildFeedOriginDeviceIdFilters(origins, decodeFilterList(ext?.deviceIds ?: "")),
                appChannelIds = decodeFilterList(ext?.channelIds ?: "").toSet(),
                hasActions = parseActionMode(ext?.hasActions ?: "", ext?.actions ?: "").toHasActions(),
                actionLabels = decodeFilterList(ext?.actions ?: "").toSet(),
                isGrouping = parseGroupingFilterMode(ext?.isGrouping ?: "")
            )
        }
    }
    val matchesText = textExtendedMatchers.any { notification.matchesSpecificBehaviorLikeFilter(it, localDeviceId) }
    // No state rows means no state constraint. This differs from the live feed check, where an
    // empty block list matches nothing.
    val matchesStates = orderedStates.isEmpty() || orderedStates.any { notification.matchesSavedPresetStateFilter(it, localDeviceId) }
    return matchesText && matchesStates
}

/**
 * Quick pre-check whether the preset can let local notifications through.
 * It passes when the preset has no extended filter, no origin restriction, or includes the local origin.
 */
fun feedFilterPresetCanPassLocalNotifications(preset: FeedFilterWithRelations): Boolean {
    // Only the single preset.extended row is examined, and a null row passes.
    val extended = preset.extended ?: return true
    val selectedOrigins = decodeFilterList(extended.origins ?: "")
    val selectedOriginSet = buildFeedOriginSet(selectedOrigins)
    // Origins go through buildFeedOriginSet, so a stored list that holds only unknown names yields
    // an empty set and also passes.
    if (selectedOriginSet.isEmpty()) return true
    if (DeviceOrigin.LOCAL in selectedOriginSet) return true
    val selectedOriginDeviceIds = buildFeedOriginDeviceIdFilters(
        selectedOrigins = selectedOrigins,
        selectedOriginDeviceIds = decodeFilterList(extended.deviceIds ?: "")
    )
    selectedOriginDeviceIds.isEmpty()
    return false
}

internal fun computeSavedFilterPresetMatchCounts(
    notifications: List<NotificationRecord>,
    presets: List<FeedFilterWithRelations>,
    localDeviceId: String
): Map<String, Int> {
    // The result is keyed by preset name, so with two presets sharing a name, associate keeps the
    // count of the later one. Every preset is tested against every notification.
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
    // The outbound check runs only when states are selected. It then requires that the current
    // linked network id and the record's networkId are both non-blank and equal; otherwise the
    // block fails.
    val matchesOutboundState = if (stateBlock.selectedOutboundStates.isEmpty()) {
        true
    } else if (
        currentLinkedNetworkId.isNullOrBlank() ||
        networkId.isNullOrBlank() ||
        networkId != currentLinkedNetworkId
    ) {
        false
    } else {
        matchesFeedOutboundStates(stateBlock.selectedOutboundStates, localDeviceId)
    }
    val matchesKeepUntilManual = !stateBlock.filterByKeepUntilManual || keepUntilManual
    // DEFAULT requires that no behavior was applied. Without SPECIFIC, any record passes. SPECIFIC
    // with IDs requires one of those IDs, and SPECIFIC without IDs requires any applied behavior.
    // DEFAULT is checked first, so it wins if both modes were present.
    val matchesBehaviorState = when {
        "DEFAULT" in stateBlock.selectedBehaviorModes -> appliedBehaviorId == null
        "SPECIFIC" !in stateBlock.selectedBehaviorModes -> true
        stateBlock.selectedAppliedBehaviorIds.isNotEmpty() -> appliedBehaviorId in stateBlock.selectedAppliedBehaviorIds
        else -> appliedBehaviorId != null
    }
    return matchesOutboundState && matchesKeepUntilManual && matchesBehaviorState
}

private fun NotificationRecord.matchesSavedPresetStateFilter(
    stateFilter: StateFilterEntity,
    localDeviceId: String
): Boolean {
    // Stored states are sanitized first, so a row holding only unknown states matches every
    // record. Unlike the live block check, no network id comparison is made here.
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
    // Modes are parsed through parseBehaviorModes, so at most one mode takes part in the when
    // below.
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
    // Any one selected state is enough. "success" accepts an acked outbound state, a received
    // inbound state or the legacy case. "failed" accepts either side failing. "pending" and
    // "rejected" look only at the outbound state, and unknown names never match. For example,
    // outbound null with inbound "received" passes when "success" is selected.
    return outboundStates.any { selectedState ->
        when (selectedState) {
            "success" -> {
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
    // A filter with no constraint at all, including the single titleMatcher and textMatcher
    // fields, matches without building a rule.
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

    // The origin is resolved from the record's deviceId against the local id. Local records pass a
    // null originDeviceId.
    val origin = DeviceOrigin.resolve(deviceId, localDeviceId)
    val sourceDeviceId = if (origin == DeviceOrigin.LOCAL) null else deviceId
    // A one-rule list is built around the filter, with STORE handling. Only whether it matches is
    // used; its action is not.
    val behavior = SpecificBehaviorRule(
        id = "feed-advanced-filter",
        name = "Feed advanced filter",
        order = 0,
        enabled = true,
        filter = filter,
        action = SpecificBehaviorAction(handling = SpecificNotificationHandling.STORE)
    )
    // ongoing is always false here; every other input field comes from the record.
    val match = SpecificBehaviorEvaluator.evaluate(
        rules = listOf(behavior),
        input = SpecificBehaviorEvaluationInput(
            packageName = packageName,
            title = title,
            text = text,
            category = category,
            priority = priority,
            ongoing = false,
            origin = origin,
            originDeviceId = sourceDeviceId,
            appChannelId = channelId,
            actionLabels = actions,
            notificationKey = notificationKey,
            isGroup = isGroup
        )
    )

    // Any non-null result from the evaluator counts as a match.
    return match != null
}
