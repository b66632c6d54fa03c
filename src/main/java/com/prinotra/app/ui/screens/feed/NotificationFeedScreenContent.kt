/*
 * Runs the notifications feed screen and builds the model its filter sections read.
 * NotificationFeedScreen collects the captured notifications and the stored presets, behaviors and
 * option lists as Compose state. It keeps the editor as three OR-block lists (text, extended,
 * state), each with a selected index, and recomputes the visible items, saved-preset match counts
 * and generated name from them on every recomposition. notificationFeedContentParams turns those
 * states into a NotificationFeedContentParams whose fields describe the selected block of each
 * kind and whose callbacks rewrite it. Host requests run as effects keyed on their tokens. Each
 * dialog (overwrite, resend, pickers, preset list, delete, linked save) appears while its pending
 * or visibility state is set.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.snapshotFlow
import com.prinotra.app.ui.components.filters.matchesSelectorFilters
import com.prinotra.app.ui.components.filters.BehaviorLinkSelectorFilter
import com.prinotra.app.ui.components.filters.FilterSelectorSectionType
import com.prinotra.app.ui.components.filters.FilterSelectorFilterState
import androidx.compose.material3.Surface
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.notifications.feed.NotificationFeed
import com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.components.controls.AppText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Notifications page: the captured feed narrowed by the filter editor (OR blocks of text,
 * extended and state filters), with saved presets, pins, resend and the notification's own
 * actions. Each request from the host arrives as a value plus a token; a new token is a new
 * request even when the value repeats.
 */
@Composable
fun NotificationFeedScreen(
    onOpenDetail: (NotificationFeedItemUiModel) -> Unit,
    onOpenBehaviorEditor: (String) -> Unit,
    onOpenBehaviorEditorForFilter: (String) -> Unit,
    selectedNotificationId: Long?,
    requestedAppNameQuery: String?,
    requestedAppNameToken: Int,
    requestedBehaviorRuleId: String?,
    requestedBehaviorToken: Int,
    requestedSeedNotificationKey: String?,
    requestedSeedDeviceId: String?,
    requestedSeedToken: Int,
    requestedSummaryOriginFilter: String?,
    requestedSummaryOriginToken: Int,
    onOpenSourceNotification: (NotificationFeedItemUiModel) -> Unit,
) {
    // The current context keys the remembered repositories and DAO below, so a new context
    // rebuilds them.
    val context = LocalContext.current
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val translationContentVersion = LocalTranslationContentVersion.current
    // Developers mode decides whether the saved-preset list is split into user and system tabs. It
    // is also forwarded to the filter controls and to the notification-to-filter conversion.
    val developersModeEnabled = LocalDevelopersModeEnabled.current
    val languageRepository = remember(context) { LanguageRepository(context) }
    // The resolver is rebuilt when the locale or the translation content changes, so values
    // remembered on it, and the labels it produces, pick up the new wording.
    val resolveText = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        // A missing or blank translation falls back: if a key resolves to "" or only spaces, the
        // caller's fallback is shown.
        fun(key: String, fallback: String): String = languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
    }
    // The view model outlives this composition. It holds the list scroll position restored below,
    // the active action keys and the stream of action feedback.
    val viewModel: NotificationFeedViewModel = hiltViewModel()
    val notificationDao = remember(context) { NotiCleanDatabase.getInstance(context).notificationDao() }
    // The local device id tells local notifications from external ones in filtering and item
    // building. It also keeps this device out of the external device options.
    val localDeviceId = remember(context) { DeviceIdProvider(context).getOrCreateDeviceId() }
    // The value is null until the first network id is emitted. Null or blank is treated as not
    // linked: this hides the envelope-state chips, and an empty string is passed on to filtering
    // and item building.
    val currentLinkedNetworkId by remember(context) { NetworkCredentialsRepository(context).observeCurrentNetworkId() }.collectAsState(initial = null)
    val selectionStatsStore = remember(context) { FeedFilterSelectionStatsStore(context) }
    val coroutineScope = rememberCoroutineScope()

    // The shared feed is collected without an initial value, so it is read as a StateFlow. Every
    // derivation below recomputes when it changes.
    val notifications = NotificationFeed.notifications.collectAsState()
    // Each DAO flow is remembered per DAO so that recomposition does not resubscribe. Each starts
    // as an empty list until the database emits.
    val savedFilterPresets = remember(notificationDao) { notificationDao.observeFeedFilterPresets() }.collectAsState(initial = emptyList())
    val behaviorLinkedIds by remember(notificationDao) { notificationDao.observeBehaviorLinkedFilterIds() }.collectAsState(initial = emptyList())
    val specificBehaviors by remember(notificationDao) { notificationDao.observeSpecificBehaviorsWithFilters() }.collectAsState(initial = emptyList())
    val sourcePackages by remember(notificationDao) { notificationDao.observeDistinctSourcePackages() }.collectAsState(initial = emptyList())
    val categories by remember(notificationDao) { notificationDao.observeDistinctCategories() }.collectAsState(initial = emptyList())
    val channelIds by remember(notificationDao) { notificationDao.observeDistinctChannelIds() }.collectAsState(initial = emptyList())
    val externalDeviceOptions by remember(notificationDao, localDeviceId) { notificationDao.observeExternalDeviceOptions(localDeviceId) }.collectAsState(initial = emptyList())
    val activeActionKeys by viewModel.activeActionKeys.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Every feedback message is shown in the snackbar host. The effect is keyed on the view model,
    // so collection starts once and restarts only with a new view model.
    LaunchedEffect(viewModel) { viewModel.actionFeedback.collect(SnackbarCollector(snackbarHostState)) }

    // The editor keeps one list per kind. A list equal to a single default block counts as an
    // empty section for the has-filters flags passed to the sections.
    val textOrBlocks = remember { TextOrBlocksFactory() }
    // Each index points into its own list. It is reset to 0 whenever blocks are removed, cleared
    // or replaced by a host request.
    val selectedTextOrBlockIndex = remember { mutableStateOf(0) }
    val extendedOrBlocks = remember { ExtendedOrBlocksStateFactory() }
    val selectedExtendedOrBlockIndex = remember { mutableStateOf(0) }
    val stateOrBlocks = remember { StateOrBlocksFactory() }
    val selectedStateOrBlockIndex = remember { mutableStateOf(0) }
    val filterPresetName = remember { mutableStateOf("") }
    // While this flag is true, the editor name no longer follows the generated one. Applying a
    // preset sets it, and the naming effect below reads it.
    val isNewFilterNameAuto = remember { mutableStateOf(false) }
    // Holds the editor as it stood when a stored preset was opened. Saving compares against it to
    // see whether the text or extended filters changed.
    val openedStoredFilterSnapshot = remember { mutableStateOf<FeedFilterSnapshot?>(null) }
    // Holds the id of the opened stored preset, or null for a new filter. While it is set, the top
    // bar shows the behavior button and the model offers Save copy.
    val openedStoredFilterPresetId = remember { mutableStateOf<Long?>(null) }
    val selectionStatsVersion = remember { mutableStateOf(0) }
    // Holds the token of the last applied preset request, so each request token is applied at most
    // once.
    val presetVersion = remember { mutableStateOf(0) }
    val feedRevision = remember { mutableStateOf(0) }
    val presetLoadError = remember { mutableStateOf<String?>(null) }
    // Maps package names to app labels and is only ever merged into on this screen. Every lookup
    // falls back to the package name itself.
    val appLabelCache = remember(calculation = EmptyAppLabelCacheFactory)
    // Holds the ids of items the list has located and highlighted. Ids are only added while the
    // screen lives.
    val highlightedIds = remember { mutableStateOf(emptySet<Long>()) }
    // A non-null item opens the resend confirmation dialog for that item.
    val pendingManualResend = remember { mutableStateOf<NotificationFeedItemUiModel?>(null) }
    val isFilterExpanded = remember { mutableStateOf(false) }
    val isSavedFilterPickerVisible = remember { mutableStateOf(false) }
    // A non-null name opens the save-anyway dialog for a preset that a behavior uses.
    val pendingBehaviorLinkedSavePresetName = remember { mutableStateOf<String?>(null) }
    val isAppPickerVisible = remember { mutableStateOf(false) }
    val isOriginDevicePickerVisible = remember { mutableStateOf(false) }
    val isCategoryPickerVisible = remember { mutableStateOf(false) }
    val isChannelIdPickerVisible = remember { mutableStateOf(false) }
    val isActionLabelPickerVisible = remember { mutableStateOf(false) }
    val isBuildingAppList = remember { mutableStateOf(false) }
    val installedAppsForPicker = remember { mutableStateOf<List<InstalledAppOption>>(emptyList()) }
    // The list starts at the scroll index and offset the view model kept, so returning to the
    // screen restores the position.
    val listState = rememberLazyListState(viewModel.scrollIndex, viewModel.scrollOffset)
    val filterListState = rememberLazyListState()
    // The text section starts open, and the extended and state sections start folded.
    val isStandardSectionExpanded = remember { mutableStateOf(true) }
    val isAdvancedSectionExpanded = remember { mutableStateOf(false) }
    val isStateSectionExpanded = remember { mutableStateOf(false) }
    val isAppliedBehaviorPickerVisible = remember { mutableStateOf(false) }

    // App labels are looked up once per package and kept for the screen's lifetime.
    LaunchedEffect(sourcePackages) {
        val resolver = AppLabelResolver(context)
        // Runs whenever the distinct package list changes and resolves every package in it on the
        // IO dispatcher. Merging keeps labels that are already cached.
        val labels = withContext(Dispatchers.IO) { sourcePackages.associateWith { resolver.resolve(it) } }
        mergeAppLabelCache(appLabelCache, labels)
    }

    // Presets are keyed by name. If two presets share a name, the last one in the list wins.
    val savedFilterPresetByName = savedFilterPresets.value.associateBy { it.name }
    // A local copy of the linked filter ids with nulls removed, reset from the database each time
    // its list changes. The delete step receives this state.
    val behaviorLinkedFilterIds = remember(behaviorLinkedIds) { mutableStateOf(behaviorLinkedIds.filterNotNull()) }
    // Captures the editor as it is now. Saving compares it with the opened snapshot.
    val currentFilterSnapshot = FeedFilterSnapshot(textOrBlocks.value, extendedOrBlocks.value, stateOrBlocks.value, filterPresetName.value)
    // Recomputed on every composition from all three OR-block lists. App names come from the label
    // cache, with the package name as fallback. The stored names and the opened preset's name are
    // passed on to the generator.
    val autoGeneratedName = generateFilterPresetName(
        textOrBlocks.value,
        extendedOrBlocks.value,
        stateOrBlocks.value,
        resolveAppLabel = { appLabelCache.value[it] ?: it },
        resolveText = resolveText,
        existingPresetNames = savedFilterPresetByName.keys,
        excludePresetName = openedStoredFilterSnapshot.value?.filterPresetName,
    )
    // Copies the generated name into the editor only while the flag is false and no stored preset
    // is open. For example, after a preset is applied the flag is true, so later edits that change
    // the generated name leave the loaded name alone.
    LaunchedEffect(autoGeneratedName, isNewFilterNameAuto.value) {
        if (!isNewFilterNameAuto.value && openedStoredFilterPresetId.value == null) filterPresetName.value = autoGeneratedName
    }

    // The editor's text and extended blocks are matched as an unsaved preset, the state blocks
    // against the linked network, so the live feed and saved match counts agree.
    val visibleNotifications = remember(notifications.value, textOrBlocks.value, extendedOrBlocks.value, stateOrBlocks.value, currentLinkedNetworkId) {
        // The live text and extended blocks are wrapped in an unnamed preset entity, with 0 as the
        // id for the extended filters and an empty fourth list. That way the matcher that decides
        // saved presets also decides the live feed.
        val liveFilter = FeedFilterWithRelations(
            FeedFilterPresetEntity(name = ""),
            buildPersistedTextFilters(textOrBlocks.value),
            buildPersistedExtendedFilters(0L, extendedOrBlocks.value),
            emptyList(),
        )
        // Filtering runs in two passes. Each notification is first matched against the live
        // preset. The survivors are then filtered by the state blocks against the linked network
        // id, which is empty when not linked.
        filterFeedVisibleNotifications(
            notifications.value.filter { notificationMatchesFeedFilterPreset(it, liveFilter, localDeviceId) },
            localDeviceId,
            emptyList(),
            stateOrBlocks.value,
            currentLinkedNetworkId.orEmpty(),
        )
    }
    // Items are rebuilt only when the visible list, labels, behaviors or network change. Each
    // specific behavior id is mapped to its option label so that items can name the applied
    // behavior.
    val feedItems = remember(visibleNotifications, appLabelCache.value, specificBehaviors, currentLinkedNetworkId) {
        buildFeedItems(
            visibleNotifications,
            appLabelCache.value,
            localDeviceId,
            currentLinkedNetworkId.orEmpty(),
            specificBehaviors.associate { it.behavior.id to buildAppliedBehaviorOptionLabel(it) },
            emptyMap(),
        )
    }
    // Counts are computed for every saved preset over all notifications, not only the visible
    // ones. They are recomputed when either list changes.
    val savedFilterMatchCounts = remember(notifications.value, savedFilterPresets.value) {
        computeSavedFilterPresetMatchCounts(notifications.value, savedFilterPresets.value, localDeviceId)
    }

    // After a preset is loaded, the flag is set so that the generated-name effect stops replacing
    // the loaded name.
    val applyPreset: (FeedFilterWithRelations) -> Unit = { preset ->
        applySavedFilterPreset(
            selectionStatsStore, textOrBlocks, selectedTextOrBlockIndex, extendedOrBlocks, selectedExtendedOrBlockIndex,
            stateOrBlocks, selectedStateOrBlockIndex, filterPresetName, openedStoredFilterSnapshot, openedStoredFilterPresetId,
            presetVersion, preset,
        )
        isNewFilterNameAuto.value = true
    }
    // Seeds the editor from one feed item, passing the maximal flag through to the conversion. It
    // then opens the filter panel so the result is visible.
    val applyNotification: (NotificationFeedItemUiModel, Boolean) -> Unit = { item, maximal ->
        applyNotificationAsFilter(
            localDeviceId, developersModeEnabled, notifications, textOrBlocks, selectedTextOrBlockIndex,
            extendedOrBlocks, selectedExtendedOrBlockIndex, stateOrBlocks, selectedStateOrBlockIndex, filterPresetName,
            isNewFilterNameAuto, openedStoredFilterSnapshot, openedStoredFilterPresetId, presetLoadError, feedRevision, item, maximal,
        )
        isFilterExpanded.value = true
    }

    // Host requests: a preset by name, a behavior's notifications, a summary origin.
    LaunchedEffect(requestedAppNameToken, savedFilterPresets.value) {
        // A request applies only if its token is non-zero and above the last applied one. The
        // effect also re-runs when presets change, so a name not yet loaded is retried. For
        // example, token 3 with the preset missing does nothing; the next preset emission applies
        // it and records 3; later emissions then skip it. A null or unknown name applies nothing.
        if (requestedAppNameToken != 0 && presetVersion.value < requestedAppNameToken) {
            savedFilterPresetByName[requestedAppNameQuery]?.let { applyPreset(it); presetVersion.value = requestedAppNameToken }
        }
    }
    // Keyed only on the token, so the same rule id requested again with a new token is applied
    // again. The state OR blocks are replaced by one block, while the text and extended blocks
    // stay as they are.
    LaunchedEffect(requestedBehaviorToken) {
        if (requestedBehaviorToken != 0 && requestedBehaviorRuleId != null) {
            // The behavior overlay's "all default" / "all specific" openers pass a mode, not a rule id.
            stateOrBlocks.value = listOf(
                when (requestedBehaviorRuleId) {
                    "__all_default__" -> StateOrBlockState(selectedBehaviorModes = listOf("DEFAULT"))
                    "__all_specific__" -> StateOrBlockState(selectedBehaviorModes = listOf("SPECIFIC"))
                    else -> StateOrBlockState(selectedBehaviorModes = listOf("SPECIFIC"), selectedAppliedBehaviorIds = listOf(requestedBehaviorRuleId))
                }
            )
            // The index must point at the single new block.
            selectedStateOrBlockIndex.value = 0
        }
    }
    // Replaces the extended blocks with one block holding only the requested origin. A null origin
    // gives an empty origin list. The text and state blocks stay as they are.
    LaunchedEffect(requestedSummaryOriginToken) {
        if (requestedSummaryOriginToken != 0) {
            extendedOrBlocks.value = listOf(ExtendedOrBlockState(selectedOrigins = listOfNotNull(requestedSummaryOriginFilter)))
            selectedExtendedOrBlockIndex.value = 0
        }
    }

    // Saving under the name of another stored preset asks before overwriting it.
    val pendingOverwritePresetName = remember(calculation = PendingOverwritePresetNameStateFactory)
    // Builds the save step for a name from the state at call time. It checks three things: whether
    // the opened preset is behavior-linked; whether its text or extended blocks differ from the
    // opened snapshot (state-block changes do not count, and with no opened preset this is false);
    // and whether the opened preset, or else the stored preset with the trimmed name, has system
    // origin. The returned action is invoked to run the save.
    val saveAction: (String) -> PresetOverwriteAction = { name ->
        val openedPreset = savedFilterPresets.value.firstOrNull { it.id == openedStoredFilterPresetId.value }
        PresetOverwriteAction(
            presetName = name,
            pendingOverwritePresetName = pendingOverwritePresetName,
            openedPresetIsLinked = openedPreset != null && openedPreset.id in behaviorLinkedFilterIds.value,
            hasNonStateFilterChanges = openedStoredFilterSnapshot.value?.let { it.textOrBlocks != currentFilterSnapshot.textOrBlocks || it.extendedOrBlocks != currentFilterSnapshot.extendedOrBlocks } ?: false,
            pendingBehaviorLinkedSavePresetName = pendingBehaviorLinkedSavePresetName,
            openedPresetIsSystem = (openedPreset ?: savedFilterPresetByName[name.trim()])?.origin == "system",
            context = context,
            resolveText = resolveText,
            coroutineScope = coroutineScope,
            savedFilterPresetByName = savedFilterPresetByName,
            selectionStatsStore = selectionStatsStore,
            currentFilterSnapshot = currentFilterSnapshot,
            openedStoredFilterPresetId = openedStoredFilterPresetId,
            savedFilterPresets = savedFilterPresets,
            textOrBlocks = textOrBlocks,
            notificationDao = notificationDao,
            extendedOrBlocks = extendedOrBlocks,
            stateOrBlocks = stateOrBlocks,
            selectionStatsVersion = selectionStatsVersion,
            filterPresetName = filterPresetName,
            openedStoredFilterSnapshot = openedStoredFilterSnapshot,
        )
    }
    // Saving under the trimmed name of another stored, non-system preset first asks for
    // confirmation; any other name saves at once. For example, while editing preset 5 "Work",
    // saving as "Home" (owned by preset 7) opens the dialog, while saving as "Work" or as a new
    // name saves directly.
    val onSave: (String) -> Unit = { name ->
        val existingPreset = savedFilterPresetByName[name.trim()]
        if (existingPreset != null && existingPreset.id != openedStoredFilterPresetId.value && existingPreset.origin != "system") {
            // Setting the pending name is what shows the overwrite dialog further down.
            pendingOverwritePresetName.value = name
        } else {
            saveAction(name)()
        }
    }

    // The base model is built from the editor and then copied with screen-level fields. Device,
    // category and channel options come from the database instead of the visible items, and action
    // labels come from every notification. The copy also sets the save callbacks and offers Save
    // copy only while a stored preset is open.
    val params = notificationFeedContentParams(
        feedItems = feedItems,
        allCount = notifications.value.size,
        textOrBlocks = textOrBlocks,
        selectedTextOrBlockIndex = selectedTextOrBlockIndex,
        extendedOrBlocks = extendedOrBlocks,
        selectedExtendedOrBlockIndex = selectedExtendedOrBlockIndex,
        stateOrBlocks = stateOrBlocks,
        selectedStateOrBlockIndex = selectedStateOrBlockIndex,
        specificBehaviors = specificBehaviors,
        filterPresetName = filterPresetName,
        isNewFilterNameAuto = isNewFilterNameAuto,
        autoGeneratedName = autoGeneratedName,
        appLabelCache = appLabelCache,
        sourcePackages = sourcePackages,
        savedFilterPresets = savedFilterPresets.value,
        savedFilterMatchCounts = savedFilterMatchCounts,
        behaviorLinkedFilterIds = behaviorLinkedFilterIds.value,
        requestedSeedToken = requestedSeedToken,
        currentLinkedNetworkId = currentLinkedNetworkId,
    ).copy(
        externalDeviceOptions = externalDeviceOptions,
        categoriesWithNotifications = categories,
        channelIdsWithNotifications = channelIds,
        availableChannelIds = channelIds,
        actionLabelsWithNotifications = notifications.value.flatMap { it.actions }.distinct(),
        onSaveFilters = onSave,
        showSaveCopyAction = openedStoredFilterPresetId.value != null,
        onSaveCopyFilters = {
            notificationFeedScreenExecuteSaveCopyFilterPreset(
                savedFilterPresetByName, coroutineScope, filterPresetName, textOrBlocks, selectionStatsStore, currentFilterSnapshot, context,
                resolveText, notificationDao, extendedOrBlocks, stateOrBlocks, selectionStatsVersion, openedStoredFilterPresetId, openedStoredFilterSnapshot,
            )
        },
    )
    // Folded sections are summarised in the words of the filter's generated name, each extended OR block with its
    // grouping choice; the state section by the chips chosen in its OR blocks.
    val appLabel = { packageName: String -> appLabelCache.value[packageName] ?: packageName }
    // Uses text blocks only, with an identity label map. An empty result joins to an empty
    // summary.
    val standardSummary = buildFilterNameSegments(textOrBlocks.value, emptyList(), appLabel, resolveText, { it }).joinToString(" • ") { it.text }
    // Each extended block adds its name segments and, when its grouping mode matches a known mode,
    // that mode's label. distinct drops repeats across blocks, so two blocks both set to group
    // summary show it once.
    val advancedSummary = extendedOrBlocks.value.flatMap { block ->
        buildFilterNameSegments(emptyList(), listOf(block), appLabel, resolveText, { it }).map { it.text } +
            listOfNotNull(groupingModeLabels(resolveText).firstOrNull { it.first == block.selectedGroupingMode }?.second)
    }.distinct().joinToString(" • ")
    // For each state block, adds the chosen envelope states (translated by key suffix) plus the
    // pinned and behavior-mode labels that apply, with repeats across blocks removed.
    val stateSummary = stateOrBlocks.value.flatMap { state ->
        state.selectedOutboundStates.map { resolveText("app.feed.envelope.$it", it) } + listOfNotNull(
            resolveText("app.filter.state.keep_until_manual", "Pinned").takeIf { state.filterByKeepUntilManual },
            resolveText("app.filter.state.default_behavior", "Default behavior").takeIf { "DEFAULT" in state.selectedBehaviorModes },
            resolveText("app.filter.state.specific_behavior", "Specific behavior").takeIf { "SPECIFIC" in state.selectedBehaviorModes },
        )
    }.distinct().joinToString(" • ")
    Column(modifier = Modifier.fillMaxSize().testTag("feed-screen")) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { isFilterExpanded.value = !isFilterExpanded.value }, modifier = Modifier.testTag("feed-filter-toggle")) {
                Icon(Icons.Filled.FilterList, contentDescription = resolveText("app.filter.title", "Filters"))
            }
            // Shows visible over total; for example "12 / 80" means 12 of 80 captured
            // notifications pass the filters.
            AppText("${feedItems.size} / ${notifications.value.size}", modifier = Modifier.weight(1f).testTag("feed-count"))
            TextButton(onClick = { isSavedFilterPickerVisible.value = true }, modifier = Modifier.testTag("feed-open-presets")) {
                AppText(resolveText("app.filter.picker.saved", "Saved filters"))
            }
            // Uses the same SaveFiltersAction as the section footer, but this button is not
            // disabled for a blank name.
            TextButton(onClick = SaveFiltersAction(params), modifier = Modifier.testTag("feed-save-filter")) {
                AppText(resolveText("app.common.save", "Save"))
            }
            // Shown only for an opened stored preset. It hands the current editor name, not the
            // id, to the host.
            if (openedStoredFilterPresetId.value != null) {
                TextButton(onClick = { onOpenBehaviorEditorForFilter(filterPresetName.value) }, modifier = Modifier.testTag("feed-open-behavior")) {
                    AppText(resolveText("app.filter.action.create_behavior", "Behavior"))
                }
            }
        }
        // The preset name field sits in its own list above the sections. It disappears at once
        // when the panel closes, while the sections below animate out.
        if (isFilterExpanded.value) {
            LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("feed-filter-panel")) {
                // FilterPresetNameItem returns item content that takes the lazy item scope, so it
                // is invoked with this. Its trailing lambda does nothing.
                item { FilterPresetNameItem(params, resolveText) {}.invoke(this) }
            }
        }
        AnimatedVisibility(visible = isFilterExpanded.value) {
            // The fling connection is remembered per expansion state, with its own offset state.
            // Sections are ordered text, extended, state, and a section counts as filtered when
            // its list differs from one default block. Every add flag is true here. Selected
            // values are joined with ", ", apps are shown by label and behaviors by option label,
            // with the raw id as fallback.
            FilterSectionsColumnContent(
                filterCloseFlingNestedScroll = remember(isFilterExpanded) { FilterCloseFlingConnection(isFilterExpanded, mutableStateOf(0f)) },
                filterListState = filterListState,
                filterSectionOrder = listOf("text", "extended", "state"),
                resolveText = resolveText,
                hasTextSectionFilters = textOrBlocks.value != listOf(TextOrBlockState()),
                params = params,
                expandFilterSection = {},
                isStandardSectionExpanded = isStandardSectionExpanded,
                standardSummary = standardSummary,
                hasExtendedSectionFilters = extendedOrBlocks.value != listOf(ExtendedOrBlockState()),
                isAdvancedSectionExpanded = isAdvancedSectionExpanded,
                advancedSummary = advancedSummary,
                stateSummary = stateSummary,
                hasStateSectionFilters = stateOrBlocks.value != listOf(StateOrBlockState()),
                isStateSectionExpanded = isStateSectionExpanded,
                canAddTextOrBlock = true,
                canAddTitleAndBlock = true,
                canAddTextAndBlock = true,
                canAddExtendedOrBlock = true,
                selectedOriginDeviceDisplayValue = params.selectedOriginDeviceIds.joinToString(),
                isOriginDevicePickerVisible = isOriginDevicePickerVisible,
                selectedCategoryDisplayValue = params.selectedCategories.joinToString(),
                isCategoryPickerVisible = isCategoryPickerVisible,
                selectedAppDisplayValue = params.selectedAppPackages.joinToString { appLabelCache.value[it] ?: it },
                selectedChannelIdDisplayValue = params.selectedChannelIds.joinToString(),
                isChannelIdPickerVisible = isChannelIdPickerVisible,
                selectedActionDisplayValue = params.selectedActionLabels.joinToString(),
                isActionLabelPickerVisible = isActionLabelPickerVisible,
                developersModeEnabled = developersModeEnabled,
                isBuildingAppList = isBuildingAppList,
                dialogScope = coroutineScope,
                installedAppsForPicker = installedAppsForPicker,
                isAppPickerVisible = isAppPickerVisible,
                context = context,
                canAddStateOrBlock = true,
                isSpecificBehaviorSelected = "SPECIFIC" in params.selectedBehaviorModes,
                selectedAppliedBehaviorDisplayValue = params.selectedAppliedBehaviorIds.joinToString { id -> specificBehaviors.firstOrNull { it.behavior.id == id }?.let(::buildAppliedBehaviorOptionLabel) ?: id },
                isAppliedBehaviorPickerVisible = isAppliedBehaviorPickerVisible,
            ).invoke(this)
        }
        // The snackbar host sits in the column between the filter panel and the list.
        SnackbarHost(snackbarHostState)
        // Pinning runs on the screen scope, and creating a filter from an item goes through
        // applyNotification, plain or maximal. Each locate request is identified by its token, and
        // each located id is added to the highlight set.
        FeedListView(
            feedItems = feedItems,
            listState = listState,
            highlightedIds = highlightedIds.value,
            onOpenDetail = onOpenDetail,
            onManualResend = { pendingManualResend.value = it },
            onCreateFilter = { applyNotification(it, false) },
            onCreateMaximalFilter = { applyNotification(it, true) },
            onToggleSave = { item -> coroutineScope.launch { togglePinNotification(item, notificationDao) } },
            activeActionKeys = activeActionKeys,
            onActionTap = viewModel::executeAction,
            onScrollPositionChanged = viewModel::updateScrollPosition,
            onScrollInProgressChanged = viewModel::updateScrollInProgress,
            locateNotificationKey = requestedSeedNotificationKey,
            locateDeviceId = requestedSeedDeviceId,
            locateRequestToken = requestedSeedToken,
            onLocateHighlight = { id -> highlightedIds.value = highlightedIds.value + id },
        )
    }

    // Shown while an overwrite is pending. Confirming runs the save step for that name; dismissing
    // or cancelling only clears the pending name.
    pendingOverwritePresetName.value?.let { presetName ->
        AlertDialog(
            onDismissRequest = ClearPresetOverwritePending(pendingOverwritePresetName),
            confirmButton = { TextButton(onClick = saveAction(presetName)) { PresetRewriteLabel(resolveText)(this) } },
            dismissButton = { TextButton(onClick = ClearPresetOverwritePending(pendingOverwritePresetName)) { PresetOverwriteCancelLabel(resolveText)(this) } },
            title = { AppText(presetName) },
        )
    }
    // Shown while a resend target is set. The confirm action receives the scope, target and
    // pending state, and both dismiss paths clear the target.
    pendingManualResend.value?.let { target ->
        AlertDialog(
            onDismissRequest = ClearManualResendPending(pendingManualResend),
            confirmButton = {
                TextButton(onClick = ManualResendClickAction(coroutineScope, pendingManualResend, context, target, resolveText)) { ManualResendConfirmLabel(resolveText)(this) }
            },
            dismissButton = { TextButton(onClick = ClearManualResendPending(pendingManualResend)) { ManualResendCancelLabel(resolveText)(this) } },
        )
    }
    // Picked packages are written into the selected extended block as a list, and the picker
    // closes. The captured package names are passed along with the installed apps.
    if (isAppPickerVisible.value) {
        AppPickerDialog(
            apps = installedAppsForPicker.value,
            selectedPackageNames = params.selectedAppPackages.toSet(),
            capturedPackageNames = sourcePackages.toSet(),
            resolveText = resolveText,
            onSaveSelection = { params.onSelectAppPackages(it.toList()); isAppPickerVisible.value = false },
            onDismiss = { isAppPickerVisible.value = false },
        )
    }
    // Five string pickers share one dialog. Each entry holds its visibility, its title and a
    // triple of offered values, current selection and setter; saving calls the setter and hides
    // that picker. The offered values come from the copied model: categories and channels from the
    // database, device ids of the external options, specific behavior ids, and every action label.
    listOf(
        Triple(isCategoryPickerVisible, filterPickerFieldLabel(resolveText, "app.filter.picker.categories", "Select categories"), Triple(params.categoriesWithNotifications, params.selectedCategories, params.onSelectCategories)),
        Triple(isChannelIdPickerVisible, filterPickerFieldLabel(resolveText, "app.filter.picker.app_channels", "Select app channels"), Triple(params.channelIdsWithNotifications, params.selectedChannelIds, params.onSelectChannelIds)),
        Triple(isOriginDevicePickerVisible, filterPickerFieldLabel(resolveText, "app.filter.picker.external_devices", "Select external devices"), Triple(params.externalDeviceOptions.map { it.deviceId }, params.selectedOriginDeviceIds, params.onSelectOriginDeviceIds)),
        Triple(isAppliedBehaviorPickerVisible, filterPickerFieldLabel(resolveText, "app.filter.picker.applied_behaviors", "Select behaviors"), Triple(specificBehaviors.map { it.behavior.id }, params.selectedAppliedBehaviorIds, params.onSelectAppliedBehaviorIds)),
        Triple(isActionLabelPickerVisible, filterPickerFieldLabel(resolveText, "app.filter.picker.actions", "Select actions"), Triple(params.actionLabelsWithNotifications, params.selectedActionLabels, params.onSelectActionLabels)),
    ).forEach { (visible, title, picker) ->
        if (visible.value) {
            StringSetPickerDialog(
                title = title,
                values = picker.first,
                selectedValues = picker.second,
                resolveText = resolveText,
                onSaveSelection = { picker.third(it); visible.value = false },
                onDismiss = { visible.value = false },
            )
        }
    }
    // Everything remembered inside this branch is forgotten when the picker closes. The query,
    // selector filters, tab and expanded row therefore start fresh each time the picker opens.
    if (isSavedFilterPickerVisible.value) {
        val pickerQuery = remember { mutableStateOf("") }
        val isSelectorFiltersExpanded = remember { mutableStateOf(false) }
        val sectionTextSelected = remember { mutableStateOf(false) }
        val sectionExtendedSelected = remember { mutableStateOf(false) }
        val sectionStateSelected = remember { mutableStateOf(false) }
        val behaviorLinkFilterKey = remember { mutableStateOf("") }
        val selectedOriginView = remember { mutableStateOf(SavedObjectOriginView.USER) }
        val expandedFilterName = remember { mutableStateOf<String?>(null) }
        val pendingDeleteName = remember { mutableStateOf<String?>(null) }
        val pickerListState = rememberLazyListState()
        // The scrollbar and jump buttons show only while the list is longer than the dialog.
        val showPickerControls = remember { mutableStateOf(false) }
        // Stores the list's scrollability each time it changes, so the controls appear or vanish
        // as the list grows past or shrinks under the dialog height.
        LaunchedEffect(pickerListState) {
            snapshotFlow { pickerListState.canScrollBackward || pickerListState.canScrollForward }.collect { showPickerControls.value = it }
        }
        // Maps a preset name to the id of the first specific behavior whose filterId equals that
        // preset's id. Presets that no behavior uses are left out.
        val linkedBehaviorByFilterName = savedFilterPresets.value.mapNotNull { preset ->
            specificBehaviors.firstOrNull { it.behavior.filterId == preset.id }?.let { preset.name to it.behavior.id }
        }.toMap()
        // The selector filter takes the checked section kinds and the behavior-link entry whose
        // name equals the stored key. A key that names no entry gives null.
        val selectorFilters = FilterSelectorFilterState(
            sectionTypes = setOfNotNull(
                FilterSelectorSectionType.TEXT.takeIf { sectionTextSelected.value },
                FilterSelectorSectionType.EXTENDED.takeIf { sectionExtendedSelected.value },
                FilterSelectorSectionType.STATE.takeIf { sectionStateSelected.value },
            ),
            behaviorLink = BehaviorLinkSelectorFilter.entries.firstOrNull { it.name == behaviorLinkFilterKey.value },
        )
        // The user and system tabs split the list only in developers mode, where they are shown.
        val filteredPresets = savedFilterPresets.value.filter { preset ->
            (!developersModeEnabled || (preset.origin == "system") == (selectedOriginView.value == SavedObjectOriginView.SYSTEM)) &&
                preset.name.contains(pickerQuery.value.trim(), ignoreCase = true) &&
                preset.matchesSelectorFilters(selectorFilters) { it.name in linkedBehaviorByFilterName }
        }
        // Every way out of the picker goes through this one state write.
        val closePicker = { isSavedFilterPickerVisible.value = false }
        Dialog(onDismissRequest = closePicker) {
            Surface(modifier = Modifier.testTag("feed-preset-list")) {
                // System and behavior-linked presets are passed as names that cannot be deleted.
                // Selecting a name applies the stored preset with that name, if any, then closes.
                // The behavior actions close first and then hand over to the host.
                SavedFilterPickerContent(
                    resolveText, developersModeEnabled, isSelectorFiltersExpanded, pickerQuery, selectorFilters,
                    sectionTextSelected, sectionExtendedSelected, sectionStateSelected, behaviorLinkFilterKey, pickerListState,
                    filteredPresets, selectedOriginView,
                    showPickerControls, rememberCoroutineScope(),
                    savedFilterPresets.value.filter { it.origin == "system" || it.id in behaviorLinkedFilterIds.value }.map { it.name }.toSet(),
                    linkedBehaviorByFilterName, appLabelCache.value, expandedFilterName,
                    onSelectFilter = { name -> savedFilterPresetByName[name]?.let(applyPreset); closePicker() },
                    filterMatchCounts = savedFilterMatchCounts,
                    onOpenLinkedBehavior = { closePicker(); onOpenBehaviorEditor(it) },
                    onCreateBehaviorFromFilter = { closePicker(); onOpenBehaviorEditorForFilter(it) },
                    pendingDeleteName = pendingDeleteName,
                    onDismiss = closePicker,
                )
            }
        }
        // Confirming starts the deletion on the screen scope and clears the pending name right
        // away, without waiting for the deletion to finish.
        pendingDeleteName.value?.let { name ->
            AlertDialog(
                onDismissRequest = { pendingDeleteName.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        coroutineScope.launch {
                            deleteSavedFilterPreset(
                                savedFilterPresetByName, name, context, resolveText, selectionStatsStore,
                                behaviorLinkedFilterIds, notificationDao, selectionStatsVersion, filterPresetName,
                                isNewFilterNameAuto, openedStoredFilterSnapshot, openedStoredFilterPresetId,
                            )
                        }
                        pendingDeleteName.value = null
                    }) { AppText(resolveText("app.common.delete", "Delete")) }
                },
                dismissButton = { TextButton(onClick = { pendingDeleteName.value = null }) { AppText(resolveText("app.common.cancel", "Cancel")) } },
                title = { AppText(name) },
            )
        }
    }
    // Shown while a save of a behavior-linked preset waits for confirmation. The confirm action
    // receives the same editor state as the normal save; cancel or dismiss only clears the pending
    // name.
    pendingBehaviorLinkedSavePresetName.value?.let { presetName ->
        AlertDialog(
            onDismissRequest = { pendingBehaviorLinkedSavePresetName.value = null },
            confirmButton = {
                TextButton(
                    onClick = SaveLinkedPresetAnywayAction(
                        presetName, pendingBehaviorLinkedSavePresetName, false, context, resolveText, coroutineScope,
                        savedFilterPresetByName, selectionStatsStore, currentFilterSnapshot, openedStoredFilterPresetId,
                        savedFilterPresets, textOrBlocks, notificationDao, extendedOrBlocks, stateOrBlocks, selectionStatsVersion,
                        filterPresetName, openedStoredFilterSnapshot,
                    ),
                    content = SaveAnywayButtonLabel(resolveText).content,
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingBehaviorLinkedSavePresetName.value = null }) { AppText(resolveText("app.common.cancel", "Cancel")) }
            },
            text = { AppText(resolveText("app.feed.message.behavior_linked_save", "This filter is used by a behavior. Save anyway?")) },
        )
    }
}

/** Builds the screen model from the editor states; the selected OR block of each kind is edited. */
private fun notificationFeedContentParams(
    feedItems: List<NotificationFeedItemUiModel>,
    allCount: Int,
    textOrBlocks: MutableState<List<TextOrBlockState>>,
    selectedTextOrBlockIndex: MutableState<Int>,
    extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>,
    selectedExtendedOrBlockIndex: MutableState<Int>,
    stateOrBlocks: MutableState<List<StateOrBlockState>>,
    selectedStateOrBlockIndex: MutableState<Int>,
    specificBehaviors: List<com.prinotra.app.data.notifications.storage.SpecificBehaviorWithFilter>,
    filterPresetName: MutableState<String>,
    isNewFilterNameAuto: MutableState<Boolean>,
    autoGeneratedName: String,
    appLabelCache: MutableState<Map<String, String>>,
    sourcePackages: List<String>,
    savedFilterPresets: List<FeedFilterWithRelations>,
    savedFilterMatchCounts: Map<String, Int>,
    behaviorLinkedFilterIds: List<Long>,
    requestedSeedToken: Int,
    currentLinkedNetworkId: String?,
): NotificationFeedContentParams {
    // getOrElse covers a stale index: with two blocks and index 2, the model shows a fresh default
    // block instead of throwing.
    val text = textOrBlocks.value.getOrElse(selectedTextOrBlockIndex.value) { TextOrBlockState() }
    val ext = extendedOrBlocks.value.getOrElse(selectedExtendedOrBlockIndex.value) { ExtendedOrBlockState() }
    val state = stateOrBlocks.value.getOrElse(selectedStateOrBlockIndex.value) { StateOrBlockState() }
    // Each update helper passes a transform of the selected block to its updateSelected…OrBlock
    // function, so every field callback below changes only that block.
    val updateText: ((TextOrBlockState) -> TextOrBlockState) -> Unit = { updateSelectedTextOrBlock(textOrBlocks, selectedTextOrBlockIndex, it) }
    val updateExt: ((ExtendedOrBlockState) -> ExtendedOrBlockState) -> Unit = { updateSelectedExtendedOrBlock(extendedOrBlocks, selectedExtendedOrBlockIndex, it) }
    val updateState: ((StateOrBlockState) -> StateOrBlockState) -> Unit = { updateSelectedStateOrBlock(stateOrBlocks, selectedStateOrBlockIndex, it) }
    // Add appends a default block and selects it; lastIndex is read after the append, so with two
    // blocks the new one gets index 2. Remove drops the selected block, puts back one default
    // block if none remain, and selects 0. Clear leaves one default block. The name counts as
    // generated while the flag is false, and Save is enabled for a non-blank name.
    // isAdvancedFilterActive looks at extended blocks only, while onClearAdvancedFilters resets
    // both extended and state blocks. Option lists here come from the visible items.
    return NotificationFeedContentParams(
        feedItems = feedItems,
        allCount = allCount,
        visibleCount = feedItems.size,
        textOrBlocks = textOrBlocks.value,
        selectedTextOrBlockIndex = selectedTextOrBlockIndex.value,
        onSelectTextOrBlockIndex = { selectedTextOrBlockIndex.value = it },
        onAddTextOrBlock = { textOrBlocks.value = textOrBlocks.value + TextOrBlockState(); selectedTextOrBlockIndex.value = textOrBlocks.value.lastIndex },
        onRemoveSelectedTextOrBlock = {
            textOrBlocks.value = textOrBlocks.value.filterIndexed { i, _ -> i != selectedTextOrBlockIndex.value }.ifEmpty { listOf(TextOrBlockState()) }
            selectedTextOrBlockIndex.value = 0
        },
        onClearTextOrBlocks = { textOrBlocks.value = listOf(TextOrBlockState()); selectedTextOrBlockIndex.value = 0 },
        titleFilterValue = text.titleFilterValue,
        onTitleFilterValueChange = { v -> updateText { it.copy(titleFilterValue = v) } },
        titleFilterMode = text.titleFilterMode,
        onTitleFilterModeChange = { v -> updateText { it.copy(titleFilterMode = v) } },
        titleAndFilterValues = text.titleAndFilterValues,
        onTitleAndFilterValuesChange = { v -> updateText { it.copy(titleAndFilterValues = v) } },
        titleAndFilterModes = text.titleAndFilterModes,
        onTitleAndFilterModesChange = { v -> updateText { it.copy(titleAndFilterModes = v) } },
        textFilterValue = text.textFilterValue,
        onTextFilterValueChange = { v -> updateText { it.copy(textFilterValue = v) } },
        textFilterMode = text.textFilterMode,
        onTextFilterModeChange = { v -> updateText { it.copy(textFilterMode = v) } },
        textAndFilterValues = text.textAndFilterValues,
        onTextAndFilterValuesChange = { v -> updateText { it.copy(textAndFilterValues = v) } },
        textAndFilterModes = text.textAndFilterModes,
        onTextAndFilterModesChange = { v -> updateText { it.copy(textAndFilterModes = v) } },
        extendedOrBlocks = extendedOrBlocks.value,
        selectedExtendedOrBlockIndex = selectedExtendedOrBlockIndex.value,
        onSelectExtendedOrBlockIndex = { selectedExtendedOrBlockIndex.value = it },
        onAddExtendedOrBlock = { extendedOrBlocks.value = extendedOrBlocks.value + ExtendedOrBlockState(); selectedExtendedOrBlockIndex.value = extendedOrBlocks.value.lastIndex },
        onRemoveSelectedExtendedOrBlock = {
            extendedOrBlocks.value = extendedOrBlocks.value.filterIndexed { i, _ -> i != selectedExtendedOrBlockIndex.value }.ifEmpty { listOf(ExtendedOrBlockState()) }
            selectedExtendedOrBlockIndex.value = 0
        },
        onClearExtendedOrBlocks = { extendedOrBlocks.value = listOf(ExtendedOrBlockState()); selectedExtendedOrBlockIndex.value = 0 },
        selectedAppPackages = ext.selectedAppPackages,
        onSelectAppPackages = { v -> updateExt { it.copy(selectedAppPackages = v) } },
        selectedCategories = ext.selectedCategories,
        onSelectCategories = { v -> updateExt { it.copy(selectedCategories = v) } },
        selectedPriorities = ext.selectedPriorities,
        onSelectPriorities = { v -> updateExt { it.copy(selectedPriorities = v) } },
        selectedOrigins = ext.selectedOrigins,
        onSelectOrigins = { v -> updateExt { it.copy(selectedOrigins = v) } },
        selectedOriginDeviceIds = ext.selectedOriginDeviceIds,
        onSelectOriginDeviceIds = { v -> updateExt { it.copy(selectedOriginDeviceIds = v) } },
        selectedChannelIds = ext.selectedChannelIds,
        onSelectChannelIds = { v -> updateExt { it.copy(selectedChannelIds = v) } },
        selectedActionMode = ext.selectedActionMode,
        onSelectActionMode = { v -> updateExt { it.copy(selectedActionMode = v) } },
        selectedActionLabels = ext.selectedActionLabels,
        onSelectActionLabels = { v -> updateExt { it.copy(selectedActionLabels = v) } },
        selectedGroupingMode = ext.selectedGroupingMode,
        onSelectGroupingMode = { v -> updateExt { it.copy(selectedGroupingMode = v) } },
        stateOrBlocks = stateOrBlocks.value,
        selectedStateOrBlockIndex = selectedStateOrBlockIndex.value,
        onSelectStateOrBlockIndex = { selectedStateOrBlockIndex.value = it },
        onAddStateOrBlock = { stateOrBlocks.value = stateOrBlocks.value + StateOrBlockState(); selectedStateOrBlockIndex.value = stateOrBlocks.value.lastIndex },
        onRemoveSelectedStateOrBlock = {
            stateOrBlocks.value = stateOrBlocks.value.filterIndexed { i, _ -> i != selectedStateOrBlockIndex.value }.ifEmpty { listOf(StateOrBlockState()) }
            selectedStateOrBlockIndex.value = 0
        },
        onClearStateOrBlocks = { stateOrBlocks.value = listOf(StateOrBlockState()); selectedStateOrBlockIndex.value = 0 },
        selectedOutboundStates = state.selectedOutboundStates,
        onSelectOutboundStates = { v -> updateState { it.copy(selectedOutboundStates = v) } },
        filterByKeepUntilManual = state.filterByKeepUntilManual,
        onFilterByKeepUntilManualChange = { v -> updateState { it.copy(filterByKeepUntilManual = v) } },
        selectedAppliedBehaviorIds = state.selectedAppliedBehaviorIds,
        onSelectAppliedBehaviorIds = { v -> updateState { it.copy(selectedAppliedBehaviorIds = v) } },
        selectedBehaviorModes = state.selectedBehaviorModes,
        onSelectBehaviorModes = { v -> updateState { it.copy(selectedBehaviorModes = v) } },
        appliedBehaviorOptions = specificBehaviors,
        observedAppliedBehaviorIds = feedItems.mapNotNull { it.appliedBehaviorId }.distinct(),
        filterPresetName = filterPresetName.value,
        isFilterPresetNameAutoGenerated = !isNewFilterNameAuto.value,
        onFilterPresetNameChange = { handleFilterPresetNameChange(autoGeneratedName, isNewFilterNameAuto, filterPresetName, it) },
        onFilterPresetNameClear = { handleFilterPresetNameClear(autoGeneratedName, isNewFilterNameAuto, filterPresetName) },
        sourcePackagesWithNotifications = sourcePackages,
        appLabelCache = appLabelCache.value,
        onAppLabelCacheUpdate = { mergeAppLabelCache(appLabelCache, it) },
        externalDeviceOptions = emptyList(),
        channelIdsWithNotifications = feedItems.mapNotNull { it.channelId }.distinct(),
        categoriesWithNotifications = feedItems.mapNotNull { it.category }.distinct(),
        availableChannelIds = feedItems.mapNotNull { it.channelId }.distinct(),
        actionLabelsWithNotifications = feedItems.flatMap { it.actionLabels }.distinct(),
        savedFilterNames = savedFilterPresets.map { it.name },
        savedFilterMatchCounts = savedFilterMatchCounts,
        savedFilterPresets = savedFilterPresets,
        nonDeletableSavedFilterNames = savedFilterPresets.filter { it.origin == "system" || it.id in behaviorLinkedFilterIds }.map { it.name }.toSet(),
        onSelectSavedFilter = {},
        onDeleteSavedFilter = {},
        onClearAdvancedFilters = { extendedOrBlocks.value = listOf(ExtendedOrBlockState()); stateOrBlocks.value = listOf(StateOrBlockState()) },
        isAdvancedFilterActive = extendedOrBlocks.value != listOf(ExtendedOrBlockState()),
        showSaveAction = true,
        isSaveActionEnabled = filterPresetName.value.isNotBlank(),
        filterSeedRequestToken = requestedSeedToken,
        isLoading = false,
        currentLinkedNetworkId = currentLinkedNetworkId,
    )
}
