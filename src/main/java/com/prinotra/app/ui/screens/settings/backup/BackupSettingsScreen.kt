/*
 * Runs the backup overlay. Export writes the service's JSON to a document the user picks; share
 * writes it to a cache file and hands a FileProvider Uri to a chooser; restore reads a document
 * into a NotiCleanConfigRestorePlan and keeps the raw text. Loading a plan seeds six selection
 * maps from NotiCleanConfigRestoreSupport, RestoreReview edits them through expandable sections,
 * and Apply folds them into choices that go with the raw text to applyRestore. File and service
 * work runs on Dispatchers.IO inside the screen's coroutine scope, and state is written after it
 * returns. Every outcome ends in report, and a title/body state pair drives the JSON diff dialog.
 */
package com.prinotra.app.ui.screens.settings.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LinkingPreferenceProvider
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.preferences.RetentionPreferenceProvider
import com.prinotra.app.settings.config.NotiCleanConfigBehaviorRestoreItem
import com.prinotra.app.settings.config.NotiCleanConfigConflictPolicy
import com.prinotra.app.settings.config.NotiCleanConfigConstants
import com.prinotra.app.settings.config.NotiCleanConfigPreferenceDecision
import com.prinotra.app.settings.config.NotiCleanConfigPreferenceKey
import com.prinotra.app.settings.config.NotiCleanConfigPresetRestoreAction
import com.prinotra.app.settings.config.NotiCleanConfigRestoreConflict
import com.prinotra.app.settings.config.NotiCleanConfigRestorePlan
import com.prinotra.app.settings.config.NotiCleanConfigRestoreSupport
import com.prinotra.app.settings.config.NotiCleanConfigService
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Backup overlay: exports the configuration to a file or a share target, and restores one after
 * a review of its plan. A new requestedRestoreUriToken with a Uri opens the review for that file.
 */
@Composable
fun BackupSettingsScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null,
    requestedRestoreUri: Uri? = null,
    requestedRestoreUriToken: Int = 0,
) {
    // Remembered per context, so export, share and restore all use one service built by
    // createConfigService.
    val service = remember(context) { createConfigService(context) }
    val currentLocaleCode = LocalSelectedLocaleCode.current
    val localizationVersion = LocalTranslationContentVersion.current
    val languageRepository = remember(context) { LanguageRepository(context) }
    // Keyed on locale and translation version so every label follows a language change. A blank
    // lookup returns the English fallback.
    val resolveText: (String, String) -> String = remember(languageRepository, currentLocaleCode, localizationVersion) {
        { key: String, fallback: String ->
            val resolved = languageRepository.resolveGuiText(key, currentLocaleCode)
            if (resolved.isNotBlank()) resolved else fallback
        }
    }
    // Jobs launched here belong to the composition, not to any effect. A restore started from the
    // token effect therefore keeps running if that effect restarts, and it ends only when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // message holds the latest text and showMessage gates whether it is drawn, so an old message
    // can stay in state while hidden.
    val message = remember { mutableStateOf<String?>(null) }
    val showMessage = remember { mutableStateOf(false) }
    val rawJson = remember { mutableStateOf<String?>(null) }
    val plan = remember { mutableStateOf<NotiCleanConfigRestorePlan?>(null) }
    // These six maps are replaced wholesale on each plan load and read once when Apply is pressed.
    // Entries missing from a map show as unticked in the review.
    val preferenceDecisions = remember { mutableStateOf(mapOf<NotiCleanConfigPreferenceKey, NotiCleanConfigPreferenceDecision>()) }
    val conflictPolicies = remember { mutableStateOf(mapOf<String, NotiCleanConfigConflictPolicy>()) }
    val addPresetSelections = remember { mutableStateOf(mapOf<String, Boolean>()) }
    val deleteLocalSelections = remember { mutableStateOf(mapOf<String, Boolean>()) }
    val addBehaviorSelections = remember { mutableStateOf(mapOf<String, Boolean>()) }
    val deleteLocalBehaviorSelections = remember { mutableStateOf(mapOf<String, Boolean>()) }
    // Holds at most one id, so at most one section is expanded at a time.
    val expandedSection = remember { mutableStateOf<RestoreSectionId?>(null) }
    // The diff dialog is composed while this title is non-empty. The body is its scrollable text.
    val jsonDiffTitle = remember { mutableStateOf("") }
    val jsonDiffBody = remember { mutableStateOf("") }

    // Success and failure messages both go through here, and each replaces the one before it.
    val report: (String) -> Unit = { text ->
        message.value = text
        setShowControls(showMessage, true)
    }
    // Keying on message as well restarts the effect on a new report while one is visible, so the
    // 6000 ms call starts afresh for the new text. A change to either key cancels the running call
    // first.
    LaunchedEffect(message.value, showMessage.value) {
        if (showMessage.value) hideControlsAfterDelay(6000L, showMessage)
    }

    // A malformed or invalid file only shows the codec's message; the current plan and local
    // settings stay as they are.
    val openForRestore: (Uri) -> Unit = { uri ->
        scope.launch {
            try {
                // A null stream from the resolver makes the elvis throw IllegalStateException,
                // which the catch reports like any read error. The whole file is read into memory
                // and decoded as UTF-8.
                val text = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
                } ?: error("Cannot read $uri")
                // Parsing finishes before any state is touched, so the fields below change
                // together only after both reading and parsing succeed.
                val built = withContext(Dispatchers.IO) { service.buildRestorePlan(text) }
                // Back on the scope's context, the main thread on Android, so these state writes
                // do not happen on the IO pool.
                rawJson.value = text
                plan.value = built
                // Every selection map is reseeded from the new plan, which drops choices made for
                // a previous file.
                preferenceDecisions.value = NotiCleanConfigRestoreSupport.initialPreferenceDecisions(built)
                conflictPolicies.value = NotiCleanConfigRestoreSupport.initialConflictPolicies(built)
                addPresetSelections.value = NotiCleanConfigRestoreSupport.initialAddPresetSelections(built)
                deleteLocalSelections.value = NotiCleanConfigRestoreSupport.initialDeleteLocalSelections(built)
                addBehaviorSelections.value = NotiCleanConfigRestoreSupport.initialAddBehaviorSelections(built)
                deleteLocalBehaviorSelections.value = NotiCleanConfigRestoreSupport.initialDeleteLocalBehaviorSelections(built)
            } catch (e: Exception) {
                report(e.message ?: e.toString())
            }
        }
    }

    // CreateDocument lets the user pick where to save. A null uri means the picker was dismissed,
    // and then nothing is written or reported.
    val createDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(NotiCleanConfigConstants.MIME_TYPE),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // Export and write share one IO block, so nothing is written if exportConfigJson
                // throws.
                withContext(Dispatchers.IO) {
                    val json = service.exportConfigJson()
                    context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                }
                report(resolveText("app.settings.backup.exported", "Backup saved."))
            } catch (e: Exception) {
                report(e.message ?: e.toString())
            }
        }
    }
    // Only a picked document goes on to restore. A dismissed picker returns null and is ignored.
    val openDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) openForRestore(uri)
    }

    // Keyed on the token alone, so the caller can reopen the same Uri by bumping the token. This
    // also runs once on first composition, which opens any Uri passed in at that point.
    LaunchedEffect(requestedRestoreUriToken) {
        if (requestedRestoreUri != null) openForRestore(requestedRestoreUri)
    }

    // pageIndex 2 ties this overlay to the Settings page, matching SettingsScreen's page number.
    ChildScreen(
        onNavigateBack = onNavigateBack,
        pagerState = pagerState,
        coroutineScope = coroutineScope,
        pageIndex = 2,
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(resolveText("app.settings.backup.title", "Backup and restore"))
            // FILE_NAME is only the suggested title, and the user may rename it in the picker.
            TextButton(onClick = { createDocumentLauncher.launch(NotiCleanConfigConstants.FILE_NAME) }) {
                Text(resolveText("app.settings.backup.export", "Export to file"))
            }
            TextButton(onClick = {
                scope.launch {
                    try {
                        // The file is written on IO before the intent is built, so the Uri points
                        // at the JSON just exported.
                        val uri = withContext(Dispatchers.IO) { writeShareFile(context, service.exportConfigJson()) }
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
                        // FileProvider Uri without any storage permission of its own.
                        val send = Intent(Intent.ACTION_SEND)
                            .setType(NotiCleanConfigConstants.MIME_TYPE)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // FLAG_ACTIVITY_NEW_TASK is needed because the passed context need not be
                        // an Activity. The chooser gets no title.
                        context.startActivity(
                            Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (e: Exception) {
                        report(e.message ?: e.toString())
                    }
                }
            }) {
                Text(resolveText("app.settings.backup.share", "Share backup"))
            }
            // Several MIME types are offered so that files saved under the legacy type, or
            // labelled generically by their provider, can still be picked. The plan build then
            // decides whether the content is usable.
            TextButton(onClick = {
                openDocumentLauncher.launch(
                    arrayOf(NotiCleanConfigConstants.MIME_TYPE, NotiCleanConfigConstants.LEGACY_MIME_TYPE, "application/octet-stream"),
                )
            }) {
                Text(resolveText("app.settings.backup.restore", "Restore from file"))
            }
            // Drawn only while showMessage is true, and the text itself stays in state.
            if (showMessage.value) {
                message.value?.let { Text(it) }
            }
            // Read once into a local so the smart cast holds for the review and for the Apply
            // handler below.
            val currentPlan = plan.value
            if (currentPlan != null) {
                RestoreReview(
                    plan = currentPlan,
                    resolveText = resolveText,
                    expandedSection = expandedSection,
                    preferenceDecisions = preferenceDecisions,
                    conflictPolicies = conflictPolicies,
                    addPresetSelections = addPresetSelections,
                    deleteLocalSelections = deleteLocalSelections,
                    addBehaviorSelections = addBehaviorSelections,
                    deleteLocalBehaviorSelections = deleteLocalBehaviorSelections,
                    onShowDiff = ShowJsonDiffOne(jsonDiffTitle, jsonDiffBody),
                    onShowBehaviorDiff = ShowJsonDiffTwo(jsonDiffTitle, jsonDiffBody),
                )
                Row {
                    // Choices are built from the maps' values at click time, before the coroutine
                    // starts. If there is no raw text, the click does nothing.
                    TextButton(onClick = {
                        val raw = rawJson.value ?: return@TextButton
                        val choices = NotiCleanConfigRestoreSupport.buildApplyChoices(
                            plan = currentPlan,
                            preferenceDecisions = preferenceDecisions.value,
                            conflictPolicies = conflictPolicies.value,
                            addPresetSelections = addPresetSelections.value,
                            deleteLocalSelections = deleteLocalSelections.value,
                            addBehaviorSelections = addBehaviorSelections.value,
                            deleteLocalBehaviorSelections = deleteLocalBehaviorSelections.value,
                        )
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { service.applyRestore(raw, choices) }
                                // Clearing plan and raw text on success hides the review. On
                                // failure both stay, so the user can adjust and retry.
                                plan.value = null
                                rawJson.value = null
                                report(resolveText("app.settings.backup.restored", "Backup restored."))
                            } catch (e: Exception) {
                                report(e.message ?: e.toString())
                            }
                        }
                    }) {
                        Text(resolveText("app.settings.backup.apply", "Apply restore"))
                    }
                    // Cancel drops only the plan and raw text. The selection maps keep their
                    // values until the next load reseeds them.
                    TextButton(onClick = {
                        plan.value = null
                        rawJson.value = null
                    }) {
                        Text(resolveText("app.settings.backup.cancel", "Cancel"))
                    }
                }
            }
        }
    }

    // Dismissing and Close both pass an empty title to showDiff, and the dialog is composed only
    // while the title is non-empty.
    if (jsonDiffTitle.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { showDiff(jsonDiffTitle, jsonDiffBody, "", null) },
            confirmButton = {
                TextButton(onClick = { showDiff(jsonDiffTitle, jsonDiffBody, "", null) }) {
                    Text(resolveText("app.settings.backup.close", "Close"))
                }
            },
            title = { Text(jsonDiffTitle.value) },
            text = {
                SelectionContainer {
                    // SelectionContainer makes the JSON selectable for copying, and the text
                    // scrolls on its own because diffs can be long.
                    Text(jsonDiffBody.value, modifier = Modifier.verticalScroll(rememberScrollState()))
                }
            },
        )
    }
}

/**
 * Draws the restore plan as collapsible sections. Every edit writes a new map into the state it
 * was handed, so the screen's Apply handler sees the latest choices.
 */
@Composable
private fun RestoreReview(
    plan: NotiCleanConfigRestorePlan,
    resolveText: (String, String) -> String,
    expandedSection: MutableState<RestoreSectionId?>,
    preferenceDecisions: MutableState<Map<NotiCleanConfigPreferenceKey, NotiCleanConfigPreferenceDecision>>,
    conflictPolicies: MutableState<Map<String, NotiCleanConfigConflictPolicy>>,
    addPresetSelections: MutableState<Map<String, Boolean>>,
    deleteLocalSelections: MutableState<Map<String, Boolean>>,
    addBehaviorSelections: MutableState<Map<String, Boolean>>,
    deleteLocalBehaviorSelections: MutableState<Map<String, Boolean>>,
    onShowDiff: (String, String?) -> Unit,
    onShowBehaviorDiff: (String, String?) -> Unit,
) {
    // Each handler assigns a new map with the entry added or overwritten, so the state records a
    // new value and recomposition follows.
    val onPresetAdd: (String, Boolean) -> Unit = { name, checked -> addPresetSelections.value = addPresetSelections.value + (name to checked) }
    val onPresetDelete: (String, Boolean) -> Unit = { name, checked -> deleteLocalSelections.value = deleteLocalSelections.value + (name to checked) }
    val onBehaviorAdd: (String, Boolean) -> Unit = { name, checked -> addBehaviorSelections.value = addBehaviorSelections.value + (name to checked) }
    val onBehaviorDelete: (String, Boolean) -> Unit = { name, checked -> deleteLocalBehaviorSelections.value = deleteLocalBehaviorSelections.value + (name to checked) }
    val onConflictPolicyChange: (String, NotiCleanConfigConflictPolicy) -> Unit = { key, policy ->
        conflictPolicies.value = conflictPolicies.value + (key to policy)
    }

    SectionHeader(resolveText("app.settings.backup.section.preferences", "Settings"), expandedSection, RestoreSectionId.PREFERENCES)
    if (expandedSection.value == RestoreSectionId.PREFERENCES) {
        // A checkbox is ticked only for APPLY_BACKUP, so a missing decision shows unticked. Rows
        // whose diff.matches is true are disabled, and unticking stores KEEP_CURRENT.
        plan.preferenceDiffs.forEach { diff ->
            val apply = preferenceDecisions.value[diff.key] == NotiCleanConfigPreferenceDecision.APPLY_BACKUP
            Row {
                Checkbox(
                    checked = apply,
                    enabled = !diff.matches,
                    onCheckedChange = { checked ->
                        preferenceDecisions.value = preferenceDecisions.value + (diff.key to
                            if (checked) NotiCleanConfigPreferenceDecision.APPLY_BACKUP else NotiCleanConfigPreferenceDecision.KEEP_CURRENT)
                    },
                )
                Text("${diff.key.name}: ${diff.local} → ${diff.backup}")
            }
        }
    }

    // Presets are split by action. Tapping an ADD row shows the backup JSON, and tapping a
    // DELETE_LOCAL row shows the local JSON.
    val presetAdds = plan.presetItems.filter { it.action == NotiCleanConfigPresetRestoreAction.ADD }
    // The count in the title is shown even while the section is collapsed.
    SectionHeader(resolveText("app.settings.backup.section.presets_add", "New filter presets") + " (${presetAdds.size})", expandedSection, RestoreSectionId.PRESETS_ADD)
    if (expandedSection.value == RestoreSectionId.PRESETS_ADD) {
        // Select all and Deselect all write one entry per listed item, with a separate state
        // assignment for each.
        SelectionButtons(
            resolveText,
            { presetAdds.forEach { onPresetAdd(it.name, true) } },
            { presetAdds.forEach { onPresetAdd(it.name, false) } },
        )
        presetAdds.forEach { item ->
            SelectableRow(item.name, addPresetSelections.value[item.name] == true, { onPresetAdd(item.name, it) }) {
                onShowDiff(item.name, item.backupJson)
            }
        }
    }

    val presetDeletes = plan.presetItems.filter { it.action == NotiCleanConfigPresetRestoreAction.DELETE_LOCAL }
    SectionHeader(resolveText("app.settings.backup.section.presets_delete", "Filter presets not in the backup") + " (${presetDeletes.size})", expandedSection, RestoreSectionId.PRESETS_DELETE)
    if (expandedSection.value == RestoreSectionId.PRESETS_DELETE) {
        SelectionButtons(
            resolveText,
            { presetDeletes.forEach { onPresetDelete(it.name, true) } },
            { presetDeletes.forEach { onPresetDelete(it.name, false) } },
        )
        presetDeletes.forEach { item ->
            SelectableRow(item.name, deleteLocalSelections.value[item.name] == true, { onPresetDelete(item.name, it) }) {
                onShowDiff(item.name, item.localJson)
            }
        }
    }

    // The behavior add and delete sections go through BehaviorSection, which builds each button's
    // and row's callback from the factory lambdas passed here.
    BehaviorSection(
        title = resolveText("app.settings.backup.section.behaviors_add", "New behaviors"),
        items = plan.behaviorItems.filter { it.action == NotiCleanConfigPresetRestoreAction.ADD },
        selections = addBehaviorSelections.value,
        onSelectionChange = onBehaviorAdd,
        expandedSection = expandedSection,
        sectionId = RestoreSectionId.BEHAVIORS_ADD,
        onToggle = { onToggleSection(expandedSection, RestoreSectionId.BEHAVIORS_ADD) },
        resolveText = resolveText,
        selectAll = { items -> SelectAllItemsAction(items, onBehaviorAdd) },
        deselectAll = { items -> DeselectAllItemsAction(items, onBehaviorAdd) },
        rowChange = { item -> ItemSelectionChange(onBehaviorAdd, item) },
        rowDiff = { item -> ShowItemDiff(onShowBehaviorDiff, item) },
    )

    // Changed behaviors have no checkbox and no selection map. A row only opens its diff.
    val behaviorUpdates = plan.behaviorItems.filter { it.action == NotiCleanConfigPresetRestoreAction.DIFF }
    SectionHeaderWith(resolveText("app.settings.backup.section.behaviors_update", "Changed behaviors") + " (${behaviorUpdates.size})", ToggleBehaviorsUpdateSection(expandedSection))
    if (expandedSection.value == RestoreSectionId.BEHAVIORS_UPDATE) {
        behaviorUpdates.forEach { item ->
            Text(item.name, modifier = Modifier.clickable(onClick = ShowUpdateItemDiff(onShowBehaviorDiff, item)).padding(vertical = 4.dp))
        }
    }

    BehaviorSection(
        title = resolveText("app.settings.backup.section.behaviors_delete", "Behaviors not in the backup"),
        items = plan.behaviorItems.filter { it.action == NotiCleanConfigPresetRestoreAction.DELETE_LOCAL },
        selections = deleteLocalBehaviorSelections.value,
        onSelectionChange = onBehaviorDelete,
        expandedSection = expandedSection,
        sectionId = RestoreSectionId.BEHAVIORS_DELETE,
        onToggle = ToggleBehaviorsDeleteSection(expandedSection),
        resolveText = resolveText,
        selectAll = { items -> DeleteSelectAllItemsAction(items, onBehaviorDelete) },
        deselectAll = { items -> DeleteDeselectAllItemsAction(items, onBehaviorDelete) },
        rowChange = { item -> DeleteItemSelectionChange(onBehaviorDelete, item) },
        rowDiff = { item -> ShowDeleteItemDiff(onShowBehaviorDiff, item) },
    )

    SectionHeader(resolveText("app.settings.backup.section.conflicts", "Conflicts") + " (${plan.conflicts.size})", expandedSection, RestoreSectionId.CONFLICTS)
    if (expandedSection.value == RestoreSectionId.CONFLICTS) {
        // The bulk row passes null as the selected policy, so none of its buttons is bracketed.
        PolicyButtons(resolveText, null, BulkConflictPolicyChange(plan.conflicts, conflictPolicies.value, onConflictPolicyChange))
        plan.conflicts.forEach { conflict ->
            ConflictRow(conflict, conflictPolicies.value, resolveText, onConflictPolicyChange, onShowDiff)
        }
    }
}

/**
 * One conflict: a tappable title that opens the local and backup JSON, and a policy row that marks
 * the current choice.
 */
@Composable
private fun ConflictRow(
    conflict: NotiCleanConfigRestoreConflict,
    conflictPolicies: Map<String, NotiCleanConfigConflictPolicy>,
    resolveText: (String, String) -> String,
    onConflictPolicyChange: (String, NotiCleanConfigConflictPolicy) -> Unit,
    onShowDiff: (String, String?) -> Unit,
) {
    // The policy lookup and its writes use kind plus backupName. displayName is used only for the
    // label.
    val key = NotiCleanConfigRestoreSupport.conflictKey(conflict.kind, conflict.backupName)
    // Null JSON sides are skipped. With both present, the body is the local JSON, a --- separator,
    // then the backup JSON; with neither, it is empty.
    Text(
        "${conflict.kind.name}: ${conflict.displayName}",
        modifier = Modifier
            .clickable { onShowDiff(conflict.displayName, listOfNotNull(conflict.localJson, conflict.backupJson).joinToString("\n\n---\n\n")) }
            .padding(top = 8.dp),
    )
    PolicyButtons(resolveText, conflictPolicies[key], ConflictPolicyChange(onConflictPolicyChange, key))
}

@Composable
private fun PolicyButtons(
    resolveText: (String, String) -> String,
    selected: NotiCleanConfigConflictPolicy?,
    onPolicy: (NotiCleanConfigConflictPolicy) -> Unit,
) {
    Row {
        // One button per enum entry, in declaration order, with the selected one wrapped in
        // brackets. A name such as FOO_BAR looks up app.settings.backup.policy.foo_bar and falls
        // back to Foo_bar.
        NotiCleanConfigConflictPolicy.entries.forEach { policy ->
            val label = resolveText("app.settings.backup.policy.${policy.name.lowercase()}", policy.name.lowercase().replaceFirstChar { it.uppercase() })
            TextButton(onClick = { onPolicy(policy) }) {
                Text(if (policy == selected) "[$label]" else label)
            }
        }
    }
}

@Composable
private fun BehaviorSection(
    title: String,
    items: List<NotiCleanConfigBehaviorRestoreItem>,
    selections: Map<String, Boolean>,
    onSelectionChange: (String, Boolean) -> Unit,
    expandedSection: MutableState<RestoreSectionId?>,
    sectionId: RestoreSectionId,
    onToggle: () -> Unit,
    resolveText: (String, String) -> String,
    selectAll: (List<NotiCleanConfigBehaviorRestoreItem>) -> () -> Unit,
    deselectAll: (List<NotiCleanConfigBehaviorRestoreItem>) -> () -> Unit,
    rowChange: (NotiCleanConfigBehaviorRestoreItem) -> (Boolean) -> Unit,
    rowDiff: (NotiCleanConfigBehaviorRestoreItem) -> () -> Unit,
) {
    SectionHeaderWith("$title (${items.size})", onToggle)
    // The header is always drawn with its item count, and the body returns early unless this
    // section is the expanded one.
    if (expandedSection.value != sectionId) return
    // The factories run on each recomposition and produce callbacks for the current item list.
    SelectionButtons(resolveText, selectAll(items), deselectAll(items))
    items.forEach { item ->
        SelectableRow(item.name, selections[item.name] == true, rowChange(item), rowDiff(item))
    }
}

@Composable
private fun SectionHeader(title: String, expandedSection: MutableState<RestoreSectionId?>, id: RestoreSectionId) {
    SectionHeaderWith(title) { onToggleSection(expandedSection, id) }
}

@Composable
private fun SectionHeaderWith(title: String, onToggle: () -> Unit) {
    // The whole width is the tap target for toggling the section.
    Text(title, modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 12.dp))
}

@Composable
private fun SelectionButtons(resolveText: (String, String) -> String, onSelectAll: () -> Unit, onDeselectAll: () -> Unit) {
    Row {
        TextButton(onClick = onSelectAll) { Text(resolveText("app.settings.backup.select_all", "Select all")) }
        TextButton(onClick = onDeselectAll) { Text(resolveText("app.settings.backup.deselect_all", "Deselect all")) }
    }
}

/**
 * The checkbox toggles the selection, while tapping the name opens the diff instead.
 */
@Composable
private fun SelectableRow(name: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, onShowDiff: () -> Unit) {
    Row {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(name, modifier = Modifier.clickable(onClick = onShowDiff).padding(vertical = 12.dp))
    }
}

/**
 * Builds a new service with its own preference providers and the DAO from
 * NotiCleanDatabase.getInstance. The screen remembers the result per context.
 */
internal fun createConfigService(context: Context): NotiCleanConfigService =
    NotiCleanConfigService(
        notificationDao = NotiCleanDatabase.getInstance(context).notificationDao(),
        retentionPreferenceProvider = RetentionPreferenceProvider(context),
        behaviorPreferenceProvider = BehaviorPreferenceProvider(context),
        linkingPreferenceProvider = LinkingPreferenceProvider(context),
        deviceIdProvider = DeviceIdProvider(context),
    )

/**
 * Written under cache/backup/, the folder res/xml/backup_file_paths.xml shares.
 */
private fun writeShareFile(context: Context, json: String): Uri {
    // mkdirs does nothing when the folder exists, and its result is not checked, so a failure only
    // shows up when writing.
    val dir = File(context.cacheDir, "backup").apply { mkdirs() }
    // The name is the same each time, so every share overwrites the previous file.
    val file = File(dir, NotiCleanConfigConstants.FILE_NAME)
    file.writeText(json, Charsets.UTF_8)
    // The authority must match the FileProvider the app declares. getUriForFile throws
    // IllegalArgumentException for files outside its configured paths, and the share handler
    // reports that.
    return FileProvider.getUriForFile(context, "com.prinotra.app.fileprovider", file)
}
