package com.prinotra.app.ui.screens.settings.behavior

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.prinotra.app.data.notifications.presets.DefaultPresetInstallStatus
import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreChoice
import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreItem
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.rules.SyncDirective
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.rules.behaviorNameValidationMessage
import com.prinotra.app.data.notifications.rules.generateBehaviorName
import com.prinotra.app.data.notifications.rules.isBehaviorNameManuallyEdited
import com.prinotra.app.data.notifications.rules.validateBehaviorName
import com.prinotra.app.data.notifications.storage.ExtendedFilterEntity
import com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.TextFilterEntity
import com.prinotra.app.data.notifications.storage.encodeTextMatchersAsRegex
import com.prinotra.app.preferences.ExternalNotificationBehavior
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import com.prinotra.app.preferences.RepostNotificationPriority
import com.prinotra.app.preferences.ThisDeviceNotificationBehavior
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.screens.feed.AppPickerDialog
import com.prinotra.app.ui.screens.feed.InstalledAppOption
import com.prinotra.app.ui.screens.feed.StringSetPickerDialog
import com.prinotra.app.ui.screens.feed.filterPickerFieldLabel
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.Locale

/**
 * Body of the Behavior overlay: the default behaviors, the specific rules and the dialogs that
 * edit them. Every list edit goes out whole through onSpecificBehaviorRulesChange.
 */
@Composable
internal fun BehaviorSettingsContent(
    thisDeviceBehavior: ThisDeviceNotificationBehavior,
    externalBehavior: ExternalNotificationBehavior,
    thisDeviceRepostPriority: RepostNotificationPriority?,
    externalRepostPriority: RepostNotificationPriority?,
    onThisDeviceBehaviorChange: (ThisDeviceNotificationBehavior) -> Unit,
    onExternalBehaviorChange: (ExternalNotificationBehavior) -> Unit,
    onThisDeviceRepostPriorityChange: (RepostNotificationPriority?) -> Unit,
    onExternalRepostPriorityChange: (RepostNotificationPriority?) -> Unit,
    storedSpecificBehaviorRules: List<SpecificBehaviorRule>,
    systemSpecificBehaviorRuleIds: Set<String>,
    filterPresets: List<FeedFilterWithRelations>,
    editorOnlyFromFilter: Boolean,
    openBehaviorEditorRuleId: String?,
    openBehaviorEditorRuleToken: Int,
    createFromFilterPresetName: String?,
    createFromFilterToken: Int,
    onOpenBehaviorEditorConsumed: () -> Unit,
    onCreateFromFilterConsumed: () -> Unit,
    onNavigateBack: () -> Unit,
    onOpenFilterInFeed: (String) -> Unit,
    onOpenBehaviorInFeed: (String) -> Unit,
    onSpecificBehaviorRulesChange: (List<SpecificBehaviorRule>) -> Unit,
    defaultPresetRestoreItems: List<DefaultPresetRestoreItem>,
    onRestoreDefaultPresets: (Map<String, DefaultPresetRestoreChoice>) -> Unit,
    resolveText: (String, String) -> String,
) {
    // Outside developer mode the origin view is ignored and system and user rules are listed
    // together. The sort that follows uses a Boolean key that is false for system ids; false sorts
    // before true and sortedBy is stable, so e.g. [U1, S1, U2, S2] becomes [S1, S2, U1, U2].
    val developersModeEnabled = LocalDevelopersModeEnabled.current
    // System rules are matched first, so they are listed first; the user rules keep their order.
    val specificBehaviorRules = storedSpecificBehaviorRules.sortedBy { it.id !in systemSpecificBehaviorRuleIds }
    // The editor dialog shows while isCreatingRule is true, or while editingRuleId or
    // viewingRuleId names a rule still in the list; createFromPresetName is handed to the editor
    // as the preset name to link. closeEditor resets all four together.
    val isCreatingRule = remember { mutableStateOf(false) }
    val createFromPresetName = remember { mutableStateOf<String?>(null) }
    val editingRuleId = remember { mutableStateOf<String?>(null) }
    // Opens the same editor read-only; the host request below uses it for system rules.
    val viewingRuleId = remember { mutableStateOf<String?>(null) }
    // Non-null while the remove confirmation is open; the value is the id of the rule to remove.
    val pendingDeleteRuleId = remember { PendingDeleteRuleIdState() }
    // Read only when developer mode is on: USER lists the user rules, SYSTEM the system rules.
    val specificRuleOriginView = remember { mutableStateOf(ObjectOriginView.USER) }
    // Whether the list section's filter shade is open; the filters stay in force while it is
    // closed, since filteredSpecificRules never reads this state.
    val isSpecificFilterShadeExpanded = remember { SpecificFilterShadeExpandedState() }
    // The query and chip states below feed both filteredSpecificRules and
    // activeSpecificChipFilterCount; they start empty or false, so the list starts unfiltered
    // apart from the origin view.
    val specificFilterQuery = remember { mutableStateOf("") }
    // An empty set lets any handling through; a non-empty set lets through only rules whose
    // handling is in it.
    val specificFilterHandlings = remember { mutableStateOf<Set<SpecificNotificationHandling>>(emptySet()) }
    val specificFilterEnabledOnly = remember { mutableStateOf(false) }
    val specificFilterDisabledOnly = remember { mutableStateOf(false) }
    val specificFilterSkipOutbound = remember { mutableStateOf(false) }
    val specificFilterForceOutbound = remember { mutableStateOf(false) }
    val specificFilterKeepUntilManual = remember { mutableStateOf(false) }
    // Visibility of the restore-defaults dialog and of the specific-behaviors dialog; both are
    // drawn at the end of this function, outside the page column.
    val isRestoreDefaultPresetsDialogVisible = remember { RestoreDefaultPresetsDialogVisibleState() }
    val isSpecificBehaviorsDialogVisible = remember { SpecificBehaviorsDialogVisibleState() }
    val isDefaultBehaviorExpanded = remember { DefaultBehaviorExpandedState() }

    // A request handed over by the host opens the editor once per token.
    LaunchedEffect(openBehaviorEditorRuleToken) {
        // The effect reruns only when the token changes, so the host can ask twice for the same
        // rule by changing the token. A null id means no request, including a first run, and then
        // the consumed callback is not called.
        val ruleId = openBehaviorEditorRuleId ?: return@LaunchedEffect
        // Rules with system ids open read-only through viewingRuleId; all others open for editing.
        if (ruleId in systemSpecificBehaviorRuleIds) viewingRuleId.value = ruleId else editingRuleId.value = ruleId
        // Acknowledged only after the editor state is set; the id is not checked against the list
        // here, and an id with no matching rule shows no editor.
        onOpenBehaviorEditorConsumed()
    }
    // Same token pattern for creating a rule from a feed filter: the preset name is stored before
    // creating is switched on, so the editor's first composition already sees the name it should
    // link.
    LaunchedEffect(createFromFilterToken) {
        val presetName = createFromFilterPresetName ?: return@LaunchedEffect
        createFromPresetName.value = presetName
        isCreatingRule.value = true
        onCreateFromFilterConsumed()
    }

    // Every clause passes when its control is unset, so the clauses combine as AND and each active
    // one narrows the list. In developer mode a rule passes the origin clause only when it is a
    // system rule exactly when the view is SYSTEM; a system rule under USER fails. The query is
    // trimmed and lowercased with Locale.ROOT and matches any part of the rule name or of any
    // source app package, e.g. "mail" matches a rule named "Gmail alerts". Enabled-only and
    // disabled-only both on let no rule through.
    val filteredSpecificRules = specificBehaviorRules.filter { rule ->
        val query = specificFilterQuery.value.trim().lowercase(Locale.ROOT)
        (!developersModeEnabled || (rule.id in systemSpecificBehaviorRuleIds) == (specificRuleOriginView.value == ObjectOriginView.SYSTEM)) &&
            (query.isEmpty() || rule.name.lowercase(Locale.ROOT).contains(query) ||
                rule.filter.sourceApps.any { it.lowercase(Locale.ROOT).contains(query) }) &&
            (specificFilterHandlings.value.isEmpty() || rule.action.handling in specificFilterHandlings.value) &&
            (!specificFilterEnabledOnly.value || rule.enabled) &&
            (!specificFilterDisabledOnly.value || !rule.enabled) &&
            (!specificFilterSkipOutbound.value || rule.action.syncDirective == SyncDirective.SKIP_OUTBOUND) &&
            (!specificFilterForceOutbound.value || rule.action.syncDirective == SyncDirective.FORCE_OUTBOUND_PRIORITY_0) &&
            (!specificFilterKeepUntilManual.value || rule.action.keepUntilManual)
    }
    // Each true flag or non-blank query counts one and each chosen handling counts one more, e.g.
    // the query "work", enabled-only and two handlings give 1 + 1 + 2 = 4. The origin view is not
    // counted.
    val activeSpecificChipFilterCount = listOf(
        specificFilterQuery.value.isNotBlank(),
        specificFilterEnabledOnly.value,
        specificFilterDisabledOnly.value,
        specificFilterSkipOutbound.value,
        specificFilterForceOutbound.value,
        specificFilterKeepUntilManual.value,
    ).count { it } + specificFilterHandlings.value.size

    // With editorOnlyFromFilter the page itself is skipped and only the dialogs below can show.
    if (!editorOnlyFromFilter) {
        // ChildScreen already scrolls its content, so this column does not scroll itself.
        Column(modifier = Modifier.fillMaxWidth()) {
            // The block shows the values it is given and reports choices through the callbacks; it
            // keeps none of them itself.
            DefaultBehaviorBlock(
                thisDeviceBehavior = thisDeviceBehavior,
                externalBehavior = externalBehavior,
                thisDeviceRepostPriority = thisDeviceRepostPriority,
                externalRepostPriority = externalRepostPriority,
                onThisDeviceBehaviorChange = onThisDeviceBehaviorChange,
                onExternalBehaviorChange = onExternalBehaviorChange,
                onThisDeviceRepostPriorityChange = onThisDeviceRepostPriorityChange,
                onExternalRepostPriorityChange = onExternalRepostPriorityChange,
                isExpanded = isDefaultBehaviorExpanded,
                onOpenBehaviorInFeed = onOpenBehaviorInFeed,
                resolveText = resolveText,
            )
            // The list section gets the state holders rather than their values, so its writes to
            // the filters, the editor ids and the pending delete land in this function's state and
            // recompose it. It gets the filtered list for display and the full sorted list for
            // edits.
            BehaviorSettingsContentSpecificLambda(
                developersModeEnabled = developersModeEnabled,
                filteredSpecificRules = filteredSpecificRules,
                systemSpecificBehaviorRuleIds = systemSpecificBehaviorRuleIds,
                onOpenFilterInFeed = onOpenFilterInFeed,
                onOpenBehaviorInFeed = onOpenBehaviorInFeed,
                resolveText = resolveText,
                isCreatingRule = isCreatingRule,
                specificRuleOriginView = specificRuleOriginView,
                isSpecificFilterShadeExpanded = isSpecificFilterShadeExpanded,
                activeSpecificChipFilterCount = activeSpecificChipFilterCount,
                specificFilterQuery = specificFilterQuery,
                specificFilterHandlings = specificFilterHandlings,
                specificFilterEnabledOnly = specificFilterEnabledOnly,
                specificFilterDisabledOnly = specificFilterDisabledOnly,
                specificFilterSkipOutbound = specificFilterSkipOutbound,
                specificFilterForceOutbound = specificFilterForceOutbound,
                specificFilterKeepUntilManual = specificFilterKeepUntilManual,
                editingRuleId = editingRuleId,
                viewingRuleId = viewingRuleId,
                pendingDeleteRuleId = pendingDeleteRuleId,
                specificBehaviorRules = specificBehaviorRules,
                onUpdateSpecificBehaviorRules = onSpecificBehaviorRulesChange,
                isRestoreDefaultPresetsDialogVisible = isRestoreDefaultPresetsDialogVisible,
                isSpecificBehaviorsDialogVisible = isSpecificBehaviorsDialogVisible,
            )
        }
    }

    // Editing takes precedence when both ids are set. The id is looked up in the sorted list, so
    // an id with no matching rule leaves editedRule null and no editor shows unless a rule is
    // being created.
    val editedRuleId = editingRuleId.value ?: viewingRuleId.value
    val editedRule = editedRuleId?.let { id -> specificBehaviorRules.firstOrNull { it.id == id } }
    if (isCreatingRule.value || editedRule != null) {
        // Resets all four editor states at once so no mode is left over for the next open; in
        // filter-only mode it also navigates back, since no page is drawn behind the editor.
        val closeEditor = {
            isCreatingRule.value = false
            createFromPresetName.value = null
            editingRuleId.value = null
            viewingRuleId.value = null
            if (editorOnlyFromFilter) onNavigateBack()
        }
        // Creating is never read-only, even if a viewing id is left set; otherwise a set viewing
        // id makes the editor read-only.
        val readOnly = !isCreatingRule.value && viewingRuleId.value != null
        // A null initial rule makes the editor start from its defaults; the full sorted list goes
        // in as existingRules, which the editor uses for name validation.
        SpecificBehaviorEditorDialog(
            initialRule = if (isCreatingRule.value) null else editedRule,
            initialPresetName = createFromPresetName.value,
            readOnly = readOnly,
            existingRules = specificBehaviorRules,
            filterPresets = filterPresets,
            onDismiss = closeEditor,
            onSave = if (readOnly) IgnoreRuleSelection else { rule ->
                // An edited rule keeps its place; a new one goes to the front, as its order 0 says.
                val updated = if (specificBehaviorRules.any { it.id == rule.id }) {
                    // Matched by id, e.g. editing the third rule yields a list whose third entry
                    // is the new version and whose other entries are untouched.
                    specificBehaviorRules.map { if (it.id == rule.id) rule else it }
                } else {
                    listOf(rule) + specificBehaviorRules
                }
                // The whole new list goes out first; closeEditor then clears the editor and, in
                // filter-only mode, navigates back.
                onSpecificBehaviorRulesChange(updated)
                closeEditor()
            },
            onOpenFilterInFeed = onOpenFilterInFeed,
            onOpenBehaviorInFeed = onOpenBehaviorInFeed,
            resolveText = resolveText,
        )
    }

    // The rule is looked up only for its name: if the id is no longer in the list the text is
    // empty, while the confirm action is still built for that id.
    pendingDeleteRuleId.value?.let { ruleId ->
        val rule = specificBehaviorRules.firstOrNull { it.id == ruleId }
        // Dismissing and Cancel both build a ClearPendingDelete for the same state; confirming
        // builds an action from the callback, the current sorted list, the id and the pending
        // state.
        AlertDialog(
            onDismissRequest = ClearPendingDelete(pendingDeleteRuleId),
            title = { AppText(resolveText("app.behavior.action.remove_rule", "Remove rule")) },
            text = { AppText(rule?.name.orEmpty()) },
            confirmButton = {
                TextButton(onClick = DeleteRuleAndClearPending(onSpecificBehaviorRulesChange, specificBehaviorRules, ruleId, pendingDeleteRuleId)) {
                    // The label factory returns a content lambda, run here with this button's
                    // RowScope.
                    RemoveButtonText(resolveText)(this)
                }
            },
            dismissButton = {
                TextButton(onClick = ClearPendingDelete(pendingDeleteRuleId)) { CancelButtonText(resolveText)(this) }
            },
        )
    }

    // Apply hands the choices out and then hides the dialog; dismissing hides it without applying
    // anything.
    if (isRestoreDefaultPresetsDialogVisible.value) {
        RestoreDefaultPresetsDialog(
            items = defaultPresetRestoreItems,
            onApply = { choices ->
                onRestoreDefaultPresets(choices)
                isRestoreDefaultPresetsDialogVisible.value = false
            },
            onDismiss = { isRestoreDefaultPresetsDialogVisible.value = false },
            resolveText = resolveText,
        )
    }

    // A small dialog with one action to filter the feed by all specific behaviors; an outside tap
    // and Close both build the same dismiss action for this visibility state.
    if (isSpecificBehaviorsDialogVisible.value) {
        AlertDialog(
            onDismissRequest = BehaviorDismissDialogAction(isSpecificBehaviorsDialogVisible),
            title = { AppText(resolveText("app.settings.behavior.block.specific.title", "Specific behaviors")) },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = OpenAllSpecificBehaviorsAction(onOpenBehaviorInFeed)) {
                        FilterAllSpecificBehaviorLabel(resolveText)()
                    }
                    AppText(resolveText("app.behavior.action.filter_feed_all_specific", "Filter feed by all specific behaviors"))
                }
            },
            confirmButton = {
                TextButton(onClick = BehaviorDismissDialogAction(isSpecificBehaviorsDialogVisible)) { CloseButtonLabel(resolveText)(this) }
            },
        )
    }
}

/**
 * Default behaviors for this device's and for external notifications, each with its repost
 * priority when it reposts.
 */
@Composable
private fun DefaultBehaviorBlock(
    thisDeviceBehavior: ThisDeviceNotificationBehavior,
    externalBehavior: ExternalNotificationBehavior,
    thisDeviceRepostPriority: RepostNotificationPriority?,
    externalRepostPriority: RepostNotificationPriority?,
    onThisDeviceBehaviorChange: (ThisDeviceNotificationBehavior) -> Unit,
    onExternalBehaviorChange: (ExternalNotificationBehavior) -> Unit,
    onThisDeviceRepostPriorityChange: (RepostNotificationPriority?) -> Unit,
    onExternalRepostPriorityChange: (RepostNotificationPriority?) -> Unit,
    isExpanded: MutableState<Boolean>,
    onOpenBehaviorInFeed: (String) -> Unit,
    resolveText: (String, String) -> String,
) {
    // A padded column whose two groups share one shape: a label, one equal-width option per enum
    // entry and, for REPOST, the repost priority row.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(
                text = resolveText("app.settings.behavior.block.default.title", "Default behaviors"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // The header button hands onOpenBehaviorInFeed to the action object it builds; its
            // icon comes from a label factory run here.
            IconButton(onClick = OpenAllDefaultBehaviorsAction(onOpenBehaviorInFeed)) {
                FilterAllDefaultBehaviorLabel(resolveText)()
            }
        }
        AppText(
            resolveText("app.settings.behavior.this_device", "This device"),
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Options follow the enum's declaration order, each with weight 1 so they split the
            // row equally, and the one equal to the current behavior is selected. A tap only
            // reports the choice; the selection moves when the new value comes back in.
            for (behavior in ThisDeviceNotificationBehavior.entries) {
                FeedStyleOptionButton(
                    handlingLabel(behavior.name, resolveText),
                    thisDeviceBehavior == behavior,
                    SelectThisDeviceBehaviorAction(onThisDeviceBehaviorChange, behavior),
                    Modifier.weight(1f),
                )
            }
        }
        // The priority row shows only while REPOST is chosen; choosing another behavior hides it
        // without clearing the stored priority.
        if (thisDeviceBehavior == ThisDeviceNotificationBehavior.REPOST) {
            RepostPriorityRow(thisDeviceRepostPriority, onThisDeviceRepostPriorityChange, resolveText)
        }
        AppText(
            resolveText("app.settings.behavior.external", "External notifications"),
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        // Same pattern for external notifications, with their own enum, callbacks and REPOST
        // check.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (behavior in ExternalNotificationBehavior.entries) {
                FeedStyleOptionButton(
                    handlingLabel(behavior.name, resolveText),
                    externalBehavior == behavior,
                    SelectExternalBehaviorAction(onExternalBehaviorChange, behavior),
                    Modifier.weight(1f),
                )
            }
        }
        if (externalBehavior == ExternalNotificationBehavior.REPOST) {
            RepostPriorityRow(externalRepostPriority, onExternalRepostPriorityChange, resolveText)
        }
    }
}

/**
 * The key is built from the lowercased enum name and the fallback capitalises its first letter,
 * e.g. REPOST gives the key app.behavior.handling.repost and the fallback Repost. Underscores stay
 * in both, and Locale.ROOT keeps the result the same in every device locale.
 */
private fun handlingLabel(name: String, resolveText: (String, String) -> String): String =
    resolveText(
        "app.behavior.handling." + name.lowercase(Locale.ROOT),
        name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) },
    )

/**
 * null means no override and reads Auto; a set priority uses the same key and fallback scheme as
 * handlingLabel under app.behavior.priority.
 */
private fun priorityLabel(priority: RepostNotificationPriority?, resolveText: (String, String) -> String): String =
    if (priority == null) {
        resolveText("app.behavior.priority.default_choice", "Auto")
    } else {
        resolveText(
            "app.behavior.priority." + priority.name.lowercase(Locale.ROOT),
            priority.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) },
        )
    }

@Composable
private fun RepostPriorityRow(
    selected: RepostNotificationPriority?,
    onSelect: (RepostNotificationPriority?) -> Unit,
    resolveText: (String, String) -> String,
) {
    // Label and options are emitted at the caller's level without a wrapper, so inside the
    // callers' Columns they stack as two rows.
    AppText(
        resolveText("app.behavior.preset.repost_priority", "Repost priority"),
        modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelMedium,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // null comes first as the Auto option, then every priority in declaration order; selected
        // == null highlights Auto.
        for (priority in listOf<RepostNotificationPriority?>(null) + RepostNotificationPriority.entries) {
            FeedStyleOptionButton(priorityLabel(priority, resolveText), selected == priority, { onSelect(priority) }, Modifier.weight(1f))
        }
    }
}

/**
 * One selectable option in a row of equal options, drawn like the feed's filter options.
 */
@Composable
internal fun FeedStyleOptionButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One line with an ellipsis, so a long label cannot wrap or widen its equal-weight cell.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { AppText(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier,
    )
}

/**
 * The match modes of a title or text matcher.
 */
@Composable
internal fun MatchModeRow(
    selected: TextMatchMode,
    onSelect: (TextMatchMode) -> Unit,
    resolveText: (String, String) -> String,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        for (mode in TextMatchMode.entries) {
            // The when is an expression over the enum, so a new match mode will not build until it
            // gets a label here.
            val label = when (mode) {
                TextMatchMode.EXACT -> resolveText("app.filter.match.exact_short", "Match")
                TextMatchMode.STARTS_WITH -> resolveText("app.filter.match.starts_with_short", "Starts")
                TextMatchMode.CONTAINS -> resolveText("app.filter.match.contains_short", "Has")
                TextMatchMode.NOT_CONTAINS -> resolveText("app.filter.match.not_contains_short", "Not")
                TextMatchMode.IS_BLANK -> resolveText("app.filter.match.is_blank_short", "Empty")
            }
            // A tap reports the mode; the highlight follows the selected value passed back in.
            FeedStyleOptionButton(label, selected == mode, { onSelect(mode) }, Modifier.weight(1f))
        }
    }
}

/**
 * What a rule does: its handling, the repost priority, the outbound sync flags and keep until
 * manual.
 */
@Composable
internal fun ActionBlock(
    selectedHandling: SpecificNotificationHandling,
    onHandlingChange: (SpecificNotificationHandling) -> Unit,
    repostPriorityOverride: RepostNotificationPriority?,
    onRepostPriorityOverrideChange: (RepostNotificationPriority?) -> Unit,
    skipOutboundSync: Boolean,
    onSkipOutboundSyncChange: (Boolean) -> Unit,
    forceOutboundPriority0: Boolean,
    onForceOutboundPriority0Change: (Boolean) -> Unit,
    keepUntilManual: Boolean,
    onKeepUntilManualChange: (Boolean) -> Unit,
    resolveText: (String, String) -> String,
) {
    Column(Modifier.fillMaxWidth()) {
        AppText(
            resolveText("app.behavior.preset.main", "Main behavior"),
            modifier = Modifier.padding(bottom = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // One option per handling in declaration order, each reported through
            // onHandlingChange.
            for (handling in SpecificNotificationHandling.entries) {
                FeedStyleOptionButton(handlingLabel(handling.name, resolveText), selectedHandling == handling, { onHandlingChange(handling) }, Modifier.weight(1f))
            }
        }
        // The priority override row shows only for REPOST; other handlings hide it and leave the
        // override value as it is.
        if (selectedHandling == SpecificNotificationHandling.REPOST) {
            RepostPriorityRow(repostPriorityOverride, onRepostPriorityOverrideChange, resolveText)
        }
        // IGNORE hides the three switches without clearing their values, so choosing another
        // handling shows them as they were.
        if (selectedHandling != SpecificNotificationHandling.IGNORE) {
            SwitchRow(resolveText("app.behavior.preset.skip_out", "Skip out"), skipOutboundSync, onSkipOutboundSyncChange)
            SwitchRow(resolveText("app.behavior.preset.force_out", "Force out"), forceOutboundPriority0, onForceOutboundPriority0Change)
            SwitchRow(resolveText("app.behavior.preset.keep", "Keep"), keepUntilManual, onKeepUntilManualChange)
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The label takes the spare width, so the switch stays at the row's end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppText(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * A reorder arrow: a tap steps one place, a long press jumps to the start or end of the list.
 */
@Composable
internal fun ReorderStepButton(
    reorderEnabled: Boolean,
    primaryClick: () -> Unit,
    secondaryClick: () -> Unit,
    primaryEnabled: Boolean,
    icon: ImageVector,
    primaryLabel: String,
    secondaryLabel: String,
    scope: CoroutineScope,
) {
    // The host view goes to the gesture helper together with the scope.
    val view = LocalView.current
    // With reordering off, the box gets no click semantics and no gestures; only its description
    // and a dimmed icon remain.
    val gestureModifier = if (reorderEnabled) {
        Modifier
            .semantics {
                // The accessibility click mirrors a tap: it runs primaryClick only when
                // primaryEnabled and returns that flag as whether the action was handled.
                onClick(primaryLabel) {
                    if (primaryEnabled) primaryClick()
                    primaryEnabled
                }
                // The accessibility long click is built from secondaryClick, matching the long
                // press.
                onLongClick(secondaryLabel, ReorderStepJumpAction(secondaryClick))
            }
            .pointerInput(primaryEnabled, primaryClick, secondaryClick) {
                // pointerInput restarts its block when primaryEnabled or either callback changes,
                // so the loop never holds a stale one; awaitEachGesture runs
                // awaitReorderStepGesture once per gesture for as long as the modifier stays
                // attached.
                awaitEachGesture {
                    awaitReorderStepGesture(scope, view, primaryEnabled, primaryClick, secondaryClick)
                }
            }
    } else {
        Modifier
    }
    // A 48 dp box centres the icon; the description sits on the box and the icon's own is null, so
    // it is read once.
    Box(
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = primaryLabel }
            .then(gestureModifier),
        contentAlignment = Alignment.Center,
    ) {
        // Alpha 0.38 dims the icon while reordering is off.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (reorderEnabled) LocalContentColor.current else LocalContentColor.current.copy(alpha = 0.38f),
        )
    }
}

/**
 * The rule cards, numbered in list order, with the swap animation state they share.
 */
@Composable
internal fun SpecificBehaviorRuleList(
    rules: List<SpecificBehaviorRule>,
    systemRuleIds: Set<String>,
    onEditRule: (SpecificBehaviorRule) -> Unit,
    onViewRule: (SpecificBehaviorRule) -> Unit,
    onRequestDeleteRule: (SpecificBehaviorRule) -> Unit,
    onToggleRule: (SpecificBehaviorRule) -> Unit,
    onMoveUp: (SpecificBehaviorRule) -> Unit,
    onMoveDown: (SpecificBehaviorRule) -> Unit,
    onDuplicate: (SpecificBehaviorRule) -> Unit,
    onOpenFilterInFeed: (String) -> Unit,
    onOpenBehaviorInFeed: (String) -> Unit,
    resolveText: (String, String) -> String,
    onMoveToStart: (SpecificBehaviorRule) -> Unit = {},
    onMoveToEnd: (SpecificBehaviorRule) -> Unit = {},
) {
    // Scope handed to every card for swap work; it is cancelled when the list leaves composition.
    val swapScope = rememberCoroutineScope()
    // Ids of expanded cards; a set, so several cards can be open at once, and an id whose rule is
    // gone simply matches nothing.
    val expandedCardIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The swap state below is shared by all cards: cardHeightsPx collects each card's measured
    // height, transientOffsets holds the offset each card animates toward, displayedOrderNumbers
    // holds numbers shown instead of the position, and delayedRuleId names the one card whose
    // animation starts later.
    val isSwapAnimating = remember { mutableStateOf(false) }
    val cardHeightsPx = remember { mutableStateOf<Map<String, Float>>(emptyMap()) }
    val delayedRuleId = remember { mutableStateOf<String?>(null) }
    val displayedOrderNumbers = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val transientOffsets = remember { mutableStateOf<Map<String, Float>>(emptyMap()) }
    val pendingScrollToStart = remember { mutableStateOf(false) }
    val pendingScrollToEnd = remember { mutableStateOf(false) }
    // Equals the 8 dp bottom padding each card gets, in pixels for the current density.
    val cardSpacingPx = with(LocalDensity.current) { 8.dp.toPx() }
    // Each card animates for 300 ms; the delayed card starts 50 ms after the others.
    val swapDurationMs = 300
    val swapStaggerMs = 50
    // The list sits inside the screen's scroll, so a jump only clears its scroll request here.
    LaunchedEffect(pendingScrollToStart.value, pendingScrollToEnd.value) {
        // Keyed on both flags: setting either reruns the effect, which resets both, and that reset
        // reruns it once more with nothing left to do.
        pendingScrollToStart.value = false
        pendingScrollToEnd.value = false
    }
    // The message stands in for an empty list; the loop below then draws nothing.
    if (rules.isEmpty()) {
        AppText(
            resolveText("app.filter.message.no_results", "No matching behaviors"),
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    rules.forEachIndexed { index, rule ->
        val isSystemRule = rule.id in systemRuleIds
        // A user rule can step up only if the rule above is also a user rule, so system rules are
        // never crossed; e.g. in [S1, U1, U2] U1 cannot move up and U2 can.
        val canMoveUp = !isSystemRule && index > 0 && rules[index - 1].id !in systemRuleIds
        // The mirror check for stepping down: in [U1, U2, S1], U2 cannot move down.
        val canMoveDown = !isSystemRule && index < rules.lastIndex && rules[index + 1].id !in systemRuleIds
        // A rule with no offset targets 0. While the offset map is empty the duration is 0, so
        // cards settle without an animation; only the delayed card gets the stagger delay.
        val offset = animateFloatAsState(
            targetValue = transientOffsets.value[rule.id] ?: 0f,
            animationSpec = tween(
                durationMillis = if (transientOffsets.value.isEmpty()) 0 else swapDurationMs,
                delayMillis = if (delayedRuleId.value == rule.id) swapStaggerMs else 0,
            ),
            label = "ruleSwap",
        )
        // Each card reports its size into cardHeightsPx, and its graphics layer is driven by the
        // animated offset, which moves the drawing without changing the layout.
        AppCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .onSizeChanged(CardHeightReporter(rule, cardHeightsPx))
                .graphicsLayer(MoveOffsetLayer(offset)),
        ) {
            // A stored display number overrides the 1-based position, e.g. the third card shows 3
            // unless the map holds another number for it. Jumps to the start or end are allowed
            // exactly when one step that way is, since the neighbour check already shows a user
            // rule lies there.
            SpecificBehaviorRuleCard(
                rule = rule,
                displayOrderNumber = displayedOrderNumbers.value[rule.id] ?: (index + 1),
                swapScope = swapScope,
                canMoveUp = canMoveUp,
                canMoveToStart = canMoveUp,
                canMoveDown = canMoveDown,
                canMoveToEnd = canMoveDown,
                isExpanded = rule.id in expandedCardIds.value,
                expandedCardIds = expandedCardIds,
                isSwapAnimating = isSwapAnimating,
                swapDurationMs = swapDurationMs,
                swapStaggerMs = swapStaggerMs,
                isSystemRule = isSystemRule,
                rules = rules,
                index = index,
                cardHeightsPx = cardHeightsPx,
                cardSpacingPx = cardSpacingPx,
                delayedRuleId = delayedRuleId,
                transientOffsets = transientOffsets,
                displayedOrderNumbers = displayedOrderNumbers,
                onMoveUp = onMoveUp,
                onMoveToStart = onMoveToStart,
                pendingScrollToStart = pendingScrollToStart,
                onMoveDown = onMoveDown,
                onMoveToEnd = onMoveToEnd,
                pendingScrollToEnd = pendingScrollToEnd,
                onOpenFilter = onOpenFilterInFeed,
                onOpenBehaviorInFeed = onOpenBehaviorInFeed,
                onView = onViewRule,
                onEdit = onEditRule,
                onRemove = onRequestDeleteRule,
                resolveText = resolveText,
            )
            // Controls row under each card: the enabled switch and, for user rules, Duplicate.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    resolveText("app.behavior.preset.enabled", "Enabled"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // System rules show their switch locked and get no Duplicate button; toggling and
                // duplicating only report the rule to the callbacks.
                Switch(
                    checked = rule.enabled,
                    onCheckedChange = { onToggleRule(rule) },
                    enabled = !isSystemRule,
                )
                if (!isSystemRule) {
                    TextButton(onClick = { onDuplicate(rule) }) {
                        AppText(resolveText("app.behavior.action.duplicate", "Duplicate"))
                    }
                }
            }
        }
    }
}

/**
 * One line that says what an expanded rule card does.
 */
internal fun ruleCardSummary(rule: SpecificBehaviorRule, resolveText: (String, String) -> String): String {
    // Parts are the handling, the priority override if set, the sync flag unless FOLLOW_DEFAULT,
    // Keep and Disabled, joined with " • ". A non-blank linked filter name goes in front with " :
    // ", e.g. with fallback texts an enabled REPOST rule with keep on and filter "Work" gives
    // "Work : Repost • Keep".
    val parts = mutableListOf(handlingLabel(rule.action.handling.name, resolveText))
    rule.action.repostPriorityOverride?.let { parts.add(priorityLabel(it, resolveText)) }
    when (rule.action.syncDirective) {
        SyncDirective.SKIP_OUTBOUND -> parts.add(resolveText("app.behavior.preset.skip_out", "Skip out"))
        SyncDirective.FORCE_OUTBOUND_PRIORITY_0 -> parts.add(resolveText("app.behavior.preset.force_out", "Force out"))
        SyncDirective.FOLLOW_DEFAULT -> Unit
    }
    if (rule.action.keepUntilManual) parts.add(resolveText("app.behavior.preset.keep", "Keep"))
    if (!rule.enabled) parts.add(resolveText("app.behavior.preset.disabled", "Disabled"))
    // A null or blank filter name is dropped, so the summary is then the action parts alone.
    val filterName = rule.filterPresetName?.takeIf { it.isNotBlank() }
    return listOfNotNull(filterName, parts.joinToString(" • ")).joinToString(" : ")
}

/**
 * Restore the shipped default presets: missing ones can be ticked back in, edited ones reverted
 * or kept as a copy.
 */
@Composable
private fun RestoreDefaultPresetsDialog(
    items: List<DefaultPresetRestoreItem>,
    onApply: (Map<String, DefaultPresetRestoreChoice>) -> Unit,
    onDismiss: () -> Unit,
    resolveText: (String, String) -> String,
) {
    // Items with any other status are not listed in the dialog.
    val missingItems = items.filter { it.status == DefaultPresetInstallStatus.MISSING }
    val editedItems = items.filter { it.status == DefaultPresetInstallStatus.EDITED }
    // remember compares its key lists by content, so recompositions with the same items keep the
    // user's ticks. Missing presets start all ticked, by behaviorId.
    val selectedMissingIds = remember(missingItems) { mutableStateOf(missingItems.map { it.preset.behaviorId }.toSet()) }
    // Edited presets start with no stored choice, which reads as IGNORE below.
    val editedChoices = remember(editedItems) { mutableStateOf<Map<String, DefaultPresetRestoreChoice>>(emptyMap()) }
    // Apply hands its action both item lists and both states, so it can build the choice map from
    // the ticks and the per-preset choices.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText(resolveText("app.behavior.restore_defaults", "Restore default presets…")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Shown only when there is nothing to tick and nothing to choose.
                if (missingItems.isEmpty() && editedItems.isEmpty()) {
                    AppText(resolveText("app.behavior.preset.restore_nothing", "All default presets are installed and unchanged."))
                }
                for (item in missingItems) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checked state reads the id set; changes go through a toggle object
                        // built from the item and that set.
                        Checkbox(
                            checked = item.preset.behaviorId in selectedMissingIds.value,
                            onCheckedChange = RestoreMissingItemToggle(item, selectedMissingIds),
                        )
                        AppText(item.preset.behaviorName)
                    }
                }
                for (item in editedItems) {
                    AppText(item.preset.behaviorName, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
                    val choose = RestoreChoiceUpdate(item, editedChoices)
                    // With no stored choice for this behaviorId, the row shows IGNORE as selected.
                    val current = editedChoices.value[item.preset.behaviorId] ?: DefaultPresetRestoreChoice.IGNORE
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Each option stores its choice for this behaviorId through choose; the
                        // three are exclusive, one choice per preset.
                        FeedStyleOptionButton(resolveText("app.behavior.preset.restore_revert", "Revert"), current == DefaultPresetRestoreChoice.REVERT, { choose(DefaultPresetRestoreChoice.REVERT) }, Modifier.weight(1f))
                        FeedStyleOptionButton(resolveText("app.behavior.preset.restore_keep_copy", "Keep copy"), current == DefaultPresetRestoreChoice.KEEP_COPY_AND_RESTORE, { choose(DefaultPresetRestoreChoice.KEEP_COPY_AND_RESTORE) }, Modifier.weight(1f))
                        FeedStyleOptionButton(resolveText("app.behavior.preset.restore_ignore", "Ignore"), current == DefaultPresetRestoreChoice.IGNORE, { choose(DefaultPresetRestoreChoice.IGNORE) }, Modifier.weight(1f))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = RestoreDefaultPresetsApplyAction(onApply, missingItems, editedItems, selectedMissingIds, editedChoices),
            ) { RestoreApplyButtonLabel(resolveText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { RestoreCancelButtonLabel(resolveText) } },
    )
}

/**
 * The add / edit / view dialog of one rule. Its states are built here and handed to
 * [SpecificBehaviorEditorDialogBody]; the linked feed filter is picked above the body.
 */
@Composable
internal fun SpecificBehaviorEditorDialog(
    initialRule: SpecificBehaviorRule?,
    initialPresetName: String?,
    readOnly: Boolean,
    existingRules: List<SpecificBehaviorRule>,
    filterPresets: List<FeedFilterWithRelations>,
    onDismiss: () -> Unit,
    onSave: (SpecificBehaviorRule) -> Unit,
    onOpenFilterInFeed: (String) -> Unit,
    onOpenBehaviorInFeed: (String) -> Unit,
    resolveText: (String, String) -> String,
) {
    // The context serves the database, the device id and the app picker.
    val context = LocalContext.current
    // Scope for work the body starts; it is cancelled when the dialog leaves composition.
    val dialogScope = rememberCoroutineScope()
    // Both are null for a new rule, so every field below falls back to its default.
    val filter = initialRule?.filter
    val action = initialRule?.action
    // A rule made with the editor's own fields keeps them in a preset of its own name: it opens
    // with those fields, not linked to that preset.
    val selectedPresetId = remember {
        // A stored id of 0 counts as no preset. An own-fields preset is not linked, so the editor
        // opens on those fields instead, e.g. rule "Mail" whose preset is "Mail (2)" opens
        // unlinked. Otherwise a preset asked for by name is linked if it is already in the list.
        mutableStateOf(
            initialRule?.filterPresetId?.takeIf { it != 0L && !initialRule.hasOwnFilterPreset }
                ?: filterPresets.firstOrNull { it.name == initialPresetName }?.id,
        )
    }
    // The presets may arrive after the first frame; a preset asked for by name is linked then.
    LaunchedEffect(filterPresets) {
        // It only fills an empty selection, so a preset the user has picked since is not replaced
        // when the list changes.
        if (selectedPresetId.value == null && initialPresetName != null) {
            selectedPresetId.value = filterPresets.firstOrNull { it.name == initialPresetName }?.id
        }
    }
    // Looked up on every composition, so it turns null if the chosen preset leaves the list.
    val selectedPreset = filterPresets.firstOrNull { it.id == selectedPresetId.value }
    // A new rule starts enabled.
    val enabled = remember { mutableStateOf(initialRule?.enabled ?: true) }
    // Only the first title matcher is loaded, falling back to the single titleMatcher; any further
    // entries in titleMatchers are not shown in the editor. The text matcher below works the same
    // way.
    val titleMatcher = filter?.titleMatchers?.firstOrNull() ?: filter?.titleMatcher
    val textMatcher = filter?.textMatchers?.firstOrNull() ?: filter?.textMatcher
    val titleValue = remember { mutableStateOf(titleMatcher?.value.orEmpty()) }
    // The mode defaults to CONTAINS when there is no matcher.
    val titleMode = remember { mutableStateOf(titleMatcher?.mode ?: TextMatchMode.CONTAINS) }
    val textValue = remember { mutableStateOf(textMatcher?.value.orEmpty()) }
    val textMode = remember { mutableStateOf(textMatcher?.mode ?: TextMatchMode.CONTAINS) }
    // Origins are held by enum name so they can be toggled as strings; selectedOriginSet maps them
    // back.
    val selectedOrigins = remember { mutableStateOf(filter?.origins.orEmpty().map { it.name }) }
    // Each collection from the filter becomes a list for editing, in the collection's own order.
    val selectedOriginDeviceIds = remember { mutableStateOf(filter?.originDeviceIds.orEmpty().toList()) }
    val selectedCategories = remember { mutableStateOf(filter?.categories.orEmpty().toList()) }
    val selectedAppPackages = remember { mutableStateOf(filter?.sourceApps.orEmpty().toList()) }
    val selectedChannelIds = remember { mutableStateOf(filter?.appChannelIds.orEmpty().toList()) }
    val selectedPriorities = remember { mutableStateOf(filter?.priorities.orEmpty().toList()) }
    // A new rule starts as STORE with no priority override, both sync switches off and keep off.
    val selectedHandling = remember { mutableStateOf(action?.handling ?: SpecificNotificationHandling.STORE) }
    val repostPriorityOverride = remember { mutableStateOf(action?.repostPriorityOverride) }
    // The single syncDirective becomes two switches: SKIP_OUTBOUND turns on the first,
    // FORCE_OUTBOUND_PRIORITY_0 the second, FOLLOW_DEFAULT neither.
    val skipOutbound = remember { mutableStateOf(action?.syncDirective == SyncDirective.SKIP_OUTBOUND) }
    val forceOutbound = remember { mutableStateOf(action?.syncDirective == SyncDirective.FORCE_OUTBOUND_PRIORITY_0) }
    val keepUntilManual = remember { mutableStateOf(action?.keepUntilManual ?: false) }
    // Section shades; the behavior section starts open.
    val isStandardFiltersExpanded = remember { SpecificBehaviorEditorIsStandardFiltersExpanded() }
    val isExtendedFiltersExpanded = remember { SpecificBehaviorEditorIsExtendedFiltersExpanded() }
    val isBehaviorExpanded = remember { mutableStateOf(true) }
    val isOriginDevicePickerVisible = remember { SpecificBehaviorEditorIsOriginDevicePickerVisible() }
    val isCategoryPickerVisible = remember { SpecificBehaviorEditorIsCategoryPickerVisible() }
    val isChannelIdPickerVisible = remember { SpecificBehaviorEditorIsChannelIdPickerVisible() }
    val isAppPickerVisible = remember { SpecificBehaviorEditorIsAppPickerVisible() }
    // State for the app picker: whether the installed-app list is being built, the list itself,
    // and a package-to-label cache used to display the chosen apps.
    val isBuildingAppList = remember { SpecificBehaviorEditorIsBuildingAppList() }
    val installedAppsForPicker = remember { mutableStateOf<List<InstalledAppOption>>(emptyList()) }
    val appLabelCache = remember { SpecificBehaviorEditorAppLabelCache() }
    // Open state for the feed filter picker and for the two leave-without-saving confirmations.
    val isFilterPickerOpen = remember { IsFilterPickerOpenState() }
    val filterOpenConfirmationPresetName = remember { FilterOpenConfirmationPresetNameState() }
    val behaviorOpenConfirmationPending = remember { BehaviorOpenConfirmationPendingState() }

    // Recomputed on every composition from the linked preset's name and the action choices, so it
    // follows each change.
    val autoGeneratedName = generateBehaviorName(
        presetName = selectedPreset?.name,
        handling = selectedHandling.value,
        skipOutbound = skipOutbound.value,
        forceOutbound = forceOutbound.value,
        keepUntilManual = keepUntilManual.value,
    )
    // Decided once, when the dialog opens, by comparing the rule's name with the generated one; a
    // new rule passes a null name.
    val isNameManual = remember { SpecificBehaviorEditorIsNameManual().also { it.value = isBehaviorNameManuallyEdited(initialRule?.name, autoGeneratedName) } }
    // Starts as the rule's own name, or the generated one for a new rule.
    val name = remember { mutableStateOf(initialRule?.name ?: autoGeneratedName) }
    // Until the user types a name, the name follows the generated one.
    LaunchedEffect(autoGeneratedName) {
        if (!isNameManual.value) name.value = autoGeneratedName
    }
    // Only a manual name is passed as typed text; otherwise an empty string goes in with the parts
    // the name is built from. The rule's own id goes along with existingRules, and resolvedName is
    // handed to the body as the name to save.
    val nameValidation = validateBehaviorName(
        typedName = if (isNameManual.value) name.value else "",
        presetName = selectedPreset?.name,
        handling = selectedHandling.value,
        skipOutbound = skipOutbound.value,
        forceOutbound = forceOutbound.value,
        keepUntilManual = keepUntilManual.value,
        existingRules = existingRules,
        editingRuleId = initialRule?.id,
    )
    // Strings that match no DeviceOrigin are dropped, so they count as no origin.
    val selectedOriginSet = selectedOrigins.value.mapNotNull { origin -> DeviceOrigin.entries.firstOrNull { it.name == origin } }.toSet()
    // IS_BLANK counts even with empty text; a linked preset, any text or any non-empty picker
    // counts as well. Device ids are not checked here.
    val hasAnyFilter = selectedPreset != null || titleValue.value.isNotBlank() || textValue.value.isNotBlank() ||
        titleMode.value == TextMatchMode.IS_BLANK || textMode.value == TextMatchMode.IS_BLANK ||
        selectedOriginSet.isNotEmpty() || selectedCategories.value.isNotEmpty() || selectedAppPackages.value.isNotEmpty() ||
        selectedChannelIds.value.isNotEmpty() || selectedPriorities.value.isNotEmpty()
    // A new rule always counts as changed. An existing one compares each field with the value it
    // was loaded from; a null selection falls back to the stored preset id, so an unlinked
    // own-fields preset is not a change. Lists compare in order, so the same items in another
    // order count as a change.
    val hasUnsavedChanges = initialRule == null || name.value != initialRule.name || enabled.value != initialRule.enabled ||
        selectedHandling.value != initialRule.action.handling || keepUntilManual.value != initialRule.action.keepUntilManual ||
        (selectedPresetId.value ?: initialRule.filterPresetId) != initialRule.filterPresetId ||
        titleValue.value != titleMatcher?.value.orEmpty() || titleMode.value != (titleMatcher?.mode ?: TextMatchMode.CONTAINS) ||
        textValue.value != textMatcher?.value.orEmpty() || textMode.value != (textMatcher?.mode ?: TextMatchMode.CONTAINS) ||
        selectedOrigins.value != filter?.origins.orEmpty().map { it.name } ||
        selectedOriginDeviceIds.value != filter?.originDeviceIds.orEmpty().toList() ||
        selectedCategories.value != filter?.categories.orEmpty().toList() ||
        selectedAppPackages.value != filter?.sourceApps.orEmpty().toList() ||
        selectedChannelIds.value != filter?.appChannelIds.orEmpty().toList() ||
        selectedPriorities.value != filter?.priorities.orEmpty().toList() ||
        skipOutbound.value != (initialRule.action.syncDirective == SyncDirective.SKIP_OUTBOUND) ||
        forceOutbound.value != (initialRule.action.syncDirective == SyncDirective.FORCE_OUTBOUND_PRIORITY_0) ||
        repostPriorityOverride.value != initialRule.action.repostPriorityOverride

    // Dismissing the outer dialog calls onDismiss straight away, without asking about unsaved
    // changes.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The header shows the linked preset's name, or a hint when none is linked.
                    AppText(
                        text = selectedPreset?.name ?: resolveText("app.behavior.editor.no_linked_filter", "No linked feed filter"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Linking a filter is offered only when editing.
                    if (!readOnly) {
                        IconButton(onClick = behaviorFilterPickerOpenAction(isFilterPickerOpen, readOnly)) {
                            Icon(Icons.Filled.FilterAlt, contentDescription = resolveText("app.behavior.editor.pick_filter", "Link a feed filter"))
                        }
                    }
                    // Open-in-feed gets the confirmation state, the preset and hasUnsavedChanges;
                    // the confirmation dialog below shows once that state holds a preset name.
                    if (selectedPreset != null) {
                        IconButton(onClick = behaviorFilterOpenAction(filterOpenConfirmationPresetName, selectedPreset, readOnly, hasUnsavedChanges, onOpenFilterInFeed)) {
                            OpenFilterInFeedIcon(resolveText)()
                        }
                    }
                    // Only an existing rule can be opened in the feed; its confirmation works the
                    // same way through a Boolean flag.
                    if (initialRule != null) {
                        IconButton(onClick = behaviorRuleOpenAction(behaviorOpenConfirmationPending, initialRule, readOnly, hasUnsavedChanges, onOpenBehaviorInFeed)) {
                            FilterFeedIcon(resolveText)()
                        }
                    }
                }
                // The body function returns a composable lambda, run at once by the trailing ().
                // Summaries join the non-blank text values and the picker lists with " · ", and
                // read-only mode passes hasAnyFilter as false.
                SpecificBehaviorEditorDialogBody(
                    nameValidation = nameValidation,
                    nameValidationMessage = behaviorNameValidationMessage(nameValidation),
                    autoGeneratedName = autoGeneratedName,
                    isNameManual = isNameManual,
                    name = name,
                    resolveText = resolveText,
                    isStandardFiltersExpanded = isStandardFiltersExpanded,
                    isExtendedFiltersExpanded = isExtendedFiltersExpanded,
                    isBehaviorExpanded = isBehaviorExpanded,
                    standardFiltersSummary = listOf(titleValue.value, textValue.value).filter { it.isNotBlank() }.joinToString(" · "),
                    advancedFiltersSummary = (selectedOrigins.value + selectedCategories.value + selectedAppPackages.value + selectedChannelIds.value).joinToString(" · "),
                    behaviorSummary = autoGeneratedName,
                    hasAnyFilter = hasAnyFilter && !readOnly,
                    initialRule = initialRule,
                    selectedPreset = selectedPreset,
                    enabled = enabled,
                    titleValue = titleValue,
                    titleMode = titleMode,
                    textValue = textValue,
                    textMode = textMode,
                    selectedOriginSet = selectedOriginSet,
                    selectedOrigins = selectedOrigins,
                    selectedOriginDeviceIds = selectedOriginDeviceIds,
                    selectedOriginDeviceDisplayValue = selectedOriginDeviceIds.value.joinToString(", "),
                    isOriginDevicePickerVisible = isOriginDevicePickerVisible,
                    selectedCategoryDisplayValue = selectedCategories.value.joinToString(", "),
                    selectedCategories = selectedCategories,
                    isCategoryPickerVisible = isCategoryPickerVisible,
                    selectedAppDisplayValue = selectedAppPackages.value.joinToString(", ") { appLabelCache.value[it] ?: it },
                    selectedAppPackages = selectedAppPackages,
                    selectedChannelIdDisplayValue = selectedChannelIds.value.joinToString(", "),
                    selectedChannelIds = selectedChannelIds,
                    isChannelIdPickerVisible = isChannelIdPickerVisible,
                    selectedPriorities = selectedPriorities,
                    isBuildingAppList = isBuildingAppList,
                    dialogScope = dialogScope,
                    installedAppsForPicker = installedAppsForPicker,
                    isAppPickerVisible = isAppPickerVisible,
                    context = context,
                    appLabelCache = appLabelCache,
                    selectedHandling = selectedHandling,
                    keepUntilManual = keepUntilManual,
                    repostPriorityOverride = repostPriorityOverride,
                    skipOutbound = skipOutbound,
                    forceOutbound = forceOutbound,
                    onDismiss = onDismiss,
                    finalNameCandidate = nameValidation.resolvedName,
                    selectedAppSet = selectedAppPackages.value.toSet(),
                    selectedCategorySet = selectedCategories.value.toSet(),
                    selectedPrioritySet = selectedPriorities.value.toSet(),
                    selectedOriginDeviceIdSet = selectedOriginDeviceIds.value.toSet(),
                    selectedChannelIdSet = selectedChannelIds.value.toSet(),
                    // Saved from its own fields, the rule's filter goes to a preset of its name.
                    onSave = { rule -> onSave(if (selectedPreset == null) rule.copy(filterPresetName = rule.name) else rule) },
                )()
            }
        }
    }

    // Picking a preset stores its id and closes the picker; the list content is a LazyListScope
    // lambda run with this scope.
    if (isFilterPickerOpen.value) {
        Dialog(onDismissRequest = { isFilterPickerOpen.value = false }) {
            Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
                // Height is capped at 560 dp, so a long preset list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 560.dp).padding(16.dp)) {
                    FilterPresetList(filterPresets, resolveText, selectedPresetId.value) { id ->
                        selectedPresetId.value = id
                        isFilterPickerOpen.value = false
                    }(this)
                }
            }
        }
    }
    // Saving replaces the chosen packages with the picker's set, in that set's order, and closes
    // the picker.
    if (isAppPickerVisible.value) {
        // Captured packages come from a DAO flow remembered per context and collected from an
        // empty list.
        AppPickerDialog(
            apps = installedAppsForPicker.value,
            selectedPackageNames = selectedAppPackages.value.toSet(),
            capturedPackageNames = remember(context) { NotiCleanDatabase.getInstance(context).notificationDao().observeDistinctSourcePackages() }.collectAsState(emptyList()).value.toSet(),
            resolveText = resolveText,
            onSaveSelection = { packages ->
                selectedAppPackages.value = packages.toList()
                isAppPickerVisible.value = false
            },
            onDismiss = { isAppPickerVisible.value = false },
        )
    }
    // The category, channel and origin device fields pick from what the stored notifications hold.
    val pickerDao = remember(context) { NotiCleanDatabase.getInstance(context).notificationDao() }
    // The local device id is handed to the external device query.
    val localDeviceId = remember(context) { DeviceIdProvider(context).getOrCreateDeviceId() }
    // Each flow is remembered per DAO so recomposition does not start a new query, and
    // collectAsState starts from an empty list until the first value arrives.
    val categoryOptions = remember(pickerDao) { pickerDao.observeDistinctCategories() }.collectAsState(emptyList())
    val channelIdOptions = remember(pickerDao) { pickerDao.observeDistinctChannelIds() }.collectAsState(emptyList())
    val externalDeviceOptions = remember(pickerDao, localDeviceId) { pickerDao.observeExternalDeviceOptions(localDeviceId) }.collectAsState(emptyList())
    // The three pickers share one dialog: each Triple holds its visibility, its title, and its
    // options paired with the selection state. Device options are reduced to their ids. Saving
    // writes the selection and hides only that picker.
    listOf(
        Triple(isCategoryPickerVisible, filterPickerFieldLabel(resolveText, "app.filter.picker.categories", "Select categories"), categoryOptions.value to selectedCategories),
        Triple(isChannelIdPickerVisible, filterPickerFieldLabel(resolveText, "app.filter.picker.app_channels", "Select app channels"), channelIdOptions.value to selectedChannelIds),
        Triple(isOriginDevicePickerVisible, filterPickerFieldLabel(resolveText, "app.filter.picker.external_devices", "Select external devices"), externalDeviceOptions.value.map { it.deviceId } to selectedOriginDeviceIds),
    ).forEach { (visible, title, picker) ->
        if (visible.value) {
            StringSetPickerDialog(
                title = title,
                values = picker.first,
                selectedValues = picker.second.value,
                resolveText = resolveText,
                onSaveSelection = { picker.second.value = it; visible.value = false },
                onDismiss = { visible.value = false },
            )
        }
    }
    // Shown while a preset name is pending; confirming builds an action from the open callback,
    // that name and the state, while Cancel and dismissing build the same clear action.
    filterOpenConfirmationPresetName.value?.let { presetName ->
        AlertDialog(
            onDismissRequest = ClearFilterConfirmation(filterOpenConfirmationPresetName),
            text = { AppText(resolveText("app.behavior.editor.discard_changes", "Leave the editor without saving?")) },
            confirmButton = {
                TextButton(onClick = ConfirmOpenFilter(onOpenFilterInFeed, presetName, filterOpenConfirmationPresetName)) { DiscardButtonText(resolveText)(this) }
            },
            dismissButton = { TextButton(onClick = ClearFilterConfirmation(filterOpenConfirmationPresetName)) { CancelButtonLabel(resolveText)(this) } },
        )
    }
    // Needs an initial rule as well, since the open action is built from it.
    if (behaviorOpenConfirmationPending.value && initialRule != null) {
        AlertDialog(
            onDismissRequest = ResetBehaviorOpenConfirmation(behaviorOpenConfirmationPending),
            text = { AppText(resolveText("app.behavior.editor.discard_changes", "Leave the editor without saving?")) },
            confirmButton = {
                TextButton(onClick = OpenBehaviorInFeedAction(onOpenBehaviorInFeed, initialRule, behaviorOpenConfirmationPending)) { DiscardButtonText(resolveText)(this) }
            },
            dismissButton = { TextButton(onClick = ResetBehaviorOpenConfirmation(behaviorOpenConfirmationPending)) { CancelButtonLabel(resolveText)(this) } },
        )
    }
}

// ---- Rule list moves -----------------------------------------------------------------------

/** A copy of the list with the items at [i] and [j] exchanged. */
internal fun <T> List<T>.swap(i: Int, j: Int): List<T> =
    toMutableList().also { list ->
        val tmp = list[i]
        // Works on a copy, so the receiver stays as it was; i == j gives an equal copy, and an
        // index out of range throws IndexOutOfBoundsException.
        list[i] = list[j]
        list[j] = tmp
    }

/**
 * Moves a user rule to the first place after the leading system rules; null when nothing moves.
 */
internal fun moveRuleToStart(rules: List<SpecificBehaviorRule>, ruleId: String, systemRuleIds: Set<String>): List<SpecificBehaviorRule>? {
    // System rules never move.
    if (ruleId in systemRuleIds) return null
    val index = rules.indexOfFirst { it.id == ruleId }
    if (index == -1) return null
    // The target is the first user rule's index; target >= index means the rule is already first
    // among them. E.g. [S1, U1, U2, U3] moving U3: index 3, target 1, result [S1, U3, U1, U2].
    val target = rules.indexOfFirst { it.id !in systemRuleIds }
    if (target == -1 || target >= index) return null
    // removeAt runs before add, and since target < index the removal does not shift the target
    // slot.
    return rules.toMutableList().also { it.add(target, it.removeAt(index)) }
}

/**
 * Moves a user rule to the last place before the trailing system rules; null when nothing moves.
 */
internal fun moveRuleToEnd(rules: List<SpecificBehaviorRule>, ruleId: String, systemRuleIds: Set<String>): List<SpecificBehaviorRule>? {
    // System rules never move, and an unknown id gives null.
    if (ruleId in systemRuleIds) return null
    val index = rules.indexOfFirst { it.id == ruleId }
    if (index == -1) return null
    // The target is the last user rule's index. Removing first shifts later items left by one, so
    // adding at target lands just after the former last user rule: [U1, U2, U3, S1] moving U1
    // gives index 0, target 2 and [U2, U3, U1, S1].
    val target = rules.indexOfLast { it.id !in systemRuleIds }
    if (target <= index) return null
    return rules.toMutableList().also { it.add(target, it.removeAt(index)) }
}

// ---- State accessors used by the extracted handlers ---------------------------------------

internal fun setSpecificFilterQuery(specificFilterQuery: MutableState<String>, query: String) { specificFilterQuery.value = query }
/**
 * Each accessor here reads or writes one state value and does nothing else.
 */
internal fun setSpecificFilterHandlings(specificFilterHandlings: MutableState<Set<SpecificNotificationHandling>>, handlings: Set<SpecificNotificationHandling>) { specificFilterHandlings.value = handlings }
internal fun setSpecificFilterEnabledOnly(specificFilterEnabledOnly: MutableState<Boolean>, enabledOnly: Boolean) { specificFilterEnabledOnly.value = enabledOnly }
internal fun setSpecificFilterDisabledOnly(specificFilterDisabledOnly: MutableState<Boolean>, disabledOnly: Boolean) { specificFilterDisabledOnly.value = disabledOnly }
internal fun setSpecificFilterSkipOutbound(specificFilterSkipOutbound: MutableState<Boolean>, skipOutbound: Boolean) { specificFilterSkipOutbound.value = skipOutbound }
internal fun setSpecificFilterForceOutbound(specificFilterForceOutbound: MutableState<Boolean>, forceOutbound: Boolean) { specificFilterForceOutbound.value = forceOutbound }
internal fun setSpecificFilterKeepUntilManual(specificFilterKeepUntilManual: MutableState<Boolean>, keepUntilManual: Boolean) { specificFilterKeepUntilManual.value = keepUntilManual }
internal fun setSpecificBehaviorsDialogVisible(isSpecificBehaviorsDialogVisible: MutableState<Boolean>, isVisible: Boolean) { isSpecificBehaviorsDialogVisible.value = isVisible }
internal fun setSpecificRuleOriginView(specificRuleOriginView: MutableState<ObjectOriginView>, originView: ObjectOriginView) { specificRuleOriginView.value = originView }
internal fun setSpecificFilterShadeExpanded(isSpecificFilterShadeExpanded: MutableState<Boolean>, isExpanded: Boolean) { isSpecificFilterShadeExpanded.value = isExpanded }
/**
 * Extension form of the same read, called on the state itself.
 */
internal fun MutableState<Boolean>.getSpecificFilterShadeExpanded(): Boolean = value
internal fun readCardHeightsPx(cardHeightsPx: MutableState<Map<String, Float>>): Map<String, Float> = cardHeightsPx.value
internal fun writeCardHeightsPx(cardHeightsPx: MutableState<Map<String, Float>>, value: Map<String, Float>) { cardHeightsPx.value = value }
internal fun setFilterOpenConfirmationPresetName(filterOpenConfirmationPresetName: MutableState<String?>, value: String?) { filterOpenConfirmationPresetName.value = value }
internal fun setSectionTextSelected(sectionTextSelected: MutableState<Boolean>, value: Boolean) { sectionTextSelected.value = value }
internal fun setSectionExtendedSelected(sectionExtendedSelected: MutableState<Boolean>, value: Boolean) { sectionExtendedSelected.value = value }
internal fun setSectionStateSelected(sectionStateSelected: MutableState<Boolean>, value: Boolean) { sectionStateSelected.value = value }
internal fun setBehaviorLinkFilterKey(behaviorLinkFilterKey: MutableState<String?>, value: String?) { behaviorLinkFilterKey.value = value }
internal fun writeForceOutbound(forceOutbound: MutableState<Boolean>, value: Boolean) { forceOutbound.value = value }
internal fun writeSkipOutbound(skipOutbound: MutableState<Boolean>, value: Boolean) { skipOutbound.value = value }
internal fun writeKeepUntilManual(keepUntilManual: MutableState<Boolean>, value: Boolean) { keepUntilManual.value = value }
/**
 * Only returns the job; nothing is cancelled here.
 */
internal fun readHideScrollControlsJob(hideScrollControlsJob: MutableState<Job?>): Job? = hideScrollControlsJob.value
/**
 * Takes a read-only State, so it gives the current animated value without writing it.
 */
internal fun readMoveOffsetY(moveOffsetY: State<Float>): Float = moveOffsetY.value
internal fun readIsSwapAnimating(isSwapAnimating: MutableState<Boolean>): Boolean = isSwapAnimating.value
internal fun setPendingScrollToStart(pendingScrollToStart: MutableState<Boolean>, value: Boolean) { pendingScrollToStart.value = value }
internal fun setPendingScrollToEnd(pendingScrollToEnd: MutableState<Boolean>, value: Boolean) { pendingScrollToEnd.value = value }
internal fun setSearchQuery(searchQuery: MutableState<String>, value: String) { searchQuery.value = value }
internal fun readExpandedCardIds(expandedCardIds: MutableState<Set<String>>): Set<String> = expandedCardIds.value
internal fun writeExpandedCardIds(expandedCardIds: MutableState<Set<String>>, value: Set<String>) { expandedCardIds.value = value }
internal fun selectorFiltersExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value
internal fun setSelectorFiltersExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }

// Editor dialog state reads and writes.
internal fun <T> specificBehaviorEditorDialogLambda180(state: MutableState<T>): T = state.value
/**
 * These write a value into the given editor state; the generic ones around them return the value
 * as it is.
 */
internal fun specificBehaviorEditorDialogLambda191(state: MutableState<SpecificNotificationHandling>, value: SpecificNotificationHandling) { state.value = value }
internal fun specificBehaviorEditorDialogLambda193(state: MutableState<RepostNotificationPriority?>, value: RepostNotificationPriority?) { state.value = value }
internal fun specificBehaviorEditorDialogLambda195(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun specificBehaviorEditorDialogLambda197(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun specificBehaviorEditorDialogLambda199(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun <T> specificBehaviorEditorDialogLambda204(state: MutableState<T>): T = state.value
internal fun <T> specificBehaviorEditorDialogLambda211(state: MutableState<T>): T = state.value
internal fun <T> specificBehaviorEditorDialogLambda213(state: MutableState<T>): T = state.value
internal fun <T> specificBehaviorEditorDialogLambda217(state: MutableState<T>): T = state.value
internal fun <T> specificBehaviorEditorDialogLambda219(state: MutableState<T>): T = state.value
internal fun specificBehaviorEditorDialogLambda274(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun specificBehaviorEditorDialogLambda276(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun specificBehaviorEditorDialogLambda277(state: MutableState<Boolean>): Boolean = state.value
internal fun specificBehaviorEditorDialogLambda278(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Extended-filter callbacks of the editor.
internal fun lambdaBehaviorSettingsContentKtOriginFilterRow2(
    selectedOrigins: MutableState<List<String>>,
    selectedOriginDeviceIds: MutableState<List<String>>,
): (String) -> Unit = { origin ->
    selectedOrigins.value = if (origin in selectedOrigins.value) selectedOrigins.value - origin else selectedOrigins.value + origin
    // Device ids only mean something while EXTERNAL is selected.
    if (DeviceOrigin.EXTERNAL.name !in selectedOrigins.value) selectedOriginDeviceIds.value = emptyList()
}
/**
 * Each returns a callback bound to one state: the Cleared ones write an empty list and the Toggle
 * ones flip a Boolean.
 */
internal fun lambdaBehaviorSettingsContentKtOriginDeviceIdsCleared2(state: MutableState<List<String>>): () -> Unit = { state.value = emptyList() }
internal fun lambdaBehaviorSettingsContentKtOriginDevicePickerToggle2(state: MutableState<Boolean>): () -> Unit = { state.value = !state.value }
internal fun lambdaBehaviorSettingsContentKtCategoriesCleared2(state: MutableState<List<String>>): () -> Unit = { state.value = emptyList() }
internal fun lambdaBehaviorSettingsContentKtCategoryPickerToggle2(state: MutableState<Boolean>): () -> Unit = { state.value = !state.value }
internal fun lambdaBehaviorSettingsContentKtAppPackagesCleared2(state: MutableState<List<String>>): () -> Unit = { state.value = emptyList() }
/**
 * A null priority empties the list and any other value replaces it with that one, so this callback
 * never leaves more than one priority selected.
 */
internal fun lambdaBehaviorSettingsContentKtPrioritiesChanged2(state: MutableState<List<Int>>): (Int?) -> Unit = { priority -> state.value = listOfNotNull(priority) }

/** The preset that insertRuleFilterPreset wrote from the rule's own fields: named after the rule, or "name (n)". */
internal val SpecificBehaviorRule.hasOwnFilterPreset: Boolean
    get() = filterPresetName == name || filterPresetName?.matches(Regex(Regex.escape(name) + " \\(\\d+\\)")) == true

/**
 * Behaviors keep their filter in a feed filter preset. A rule made from the editor's own fields
 * has none yet, so one is written under the rule's name (or "name (n)" where another preset holds
 * it) and its id returned; a rule that has its own preset gets its filter rewritten there, and the
 * preset follows the rule's name.
 */
internal suspend fun NotificationDao.insertRuleFilterPreset(rule: SpecificBehaviorRule): Long {
    // Tries the rule name, then "name (2)", "name (3)" and so on, and takes the first that no
    // preset holds or that this rule's preset already holds; e.g. with "Mail" held by another
    // preset and "Mail (2)" free, it picks "Mail (2)". The sequence has no end, so it stops only
    // on such a name.
    val presetName = generateSequence(1) { it + 1 }
        .map { n -> if (n == 1) rule.name else "${rule.name} ($n)" }
        .first { getFeedFilterPresetIdByName(it).let { id -> id == null || id == rule.filterPresetId } }
    // An id of 0 means no preset yet: a new one is inserted under the found name and its returned
    // id used. Otherwise the stored id is reused.
    val filterId = if (rule.filterPresetId == 0L) insertFeedFilterPreset(FeedFilterPresetEntity(name = presetName)) else rule.filterPresetId
    // An existing preset is renamed to the found name, which keeps it in step with the rule's
    // name.
    if (rule.filterPresetId != 0L) updateFeedFilterPresetNameById(filterId, presetName)
    val filter = rule.filter
    // Replaces the preset's text rows with one row at orIndex 0. Each side uses the matcher list,
    // or the single matcher when the list is empty; with neither, an empty list is encoded.
    replaceTextFiltersForPreset(
        filterId,
        listOf(
            TextFilterEntity(
                filterId = filterId,
                orIndex = 0,
                title = encodeTextMatchersAsRegex(filter.titleMatchers.ifEmpty { listOfNotNull(filter.titleMatcher) }),
                text = encodeTextMatchersAsRegex(filter.textMatchers.ifEmpty { listOfNotNull(filter.textMatcher) }),
            ),
        ),
    )
    // Replaces the extended rows with one row; each list is joined with the unit separator, so an
    // empty list stores an empty string, and origins store their enum names.
    replaceExtendedFiltersForPreset(
        filterId,
        listOf(
            ExtendedFilterEntity(
                filterId = filterId,
                appPackages = filter.sourceApps.joinToString(FILTER_LIST_SEPARATOR),
                categories = filter.categories.joinToString(FILTER_LIST_SEPARATOR),
                priorities = filter.priorities.joinToString(FILTER_LIST_SEPARATOR),
                origins = filter.origins.joinToString(FILTER_LIST_SEPARATOR) { it.name },
                deviceIds = filter.originDeviceIds.joinToString(FILTER_LIST_SEPARATOR),
                channelIds = filter.appChannelIds.joinToString(FILTER_LIST_SEPARATOR),
            ),
        ),
    )
    // Returns the id written to, new or existing.
    return filterId
}

// The unit separator that stored filter lists use between items.
private const val FILTER_LIST_SEPARATOR = "\u001F"
