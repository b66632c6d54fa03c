/*
 * Builds the behavior settings screen by loading stored preferences and rule rows, then passing
 * them with write-back callbacks into BehaviorSettingsContent. Global behaviors and repost
 * priorities are read from BehaviorPreferenceProvider flows and written back by assigning its
 * properties. Specific behavior rules and filter presets come from the notification DAO as flows.
 * Edited rule lists are written back to the DAO in a coroutine. The same content lambda is shown
 * either bare, behind a back handler, in editor-only mode, or inside a ChildScreen.
 */
package com.prinotra.app.ui.screens.settings.behavior

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.notifications.presets.ShippedDefaultPresetMatcher
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.toEntity
import com.prinotra.app.data.notifications.storage.toRule
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

@Composable
fun BehaviorSettingsScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    editorOnlyFromFilter: Boolean = false,
    openBehaviorEditorRuleId: String? = null,
    openBehaviorEditorRuleToken: Int = 0,
    createFromFilterPresetName: String? = null,
    createFromFilterToken: Int = 0,
    onOpenBehaviorEditorConsumed: () -> Unit = {},
    onCreateFromFilterConsumed: () -> Unit = {},
    onOpenFilterInFeed: (String) -> Unit = {},
    onOpenBehaviorInFeed: (String) -> Unit = {},
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null
) {
    // Keyed on context, so recompositions reuse one provider and a new one is built only if the
    // context changes.
    val provider = remember(context) { BehaviorPreferenceProvider(context) }
    // The DAO comes from the database's getInstance, remembered per context like the provider.
    val behaviorDao = remember(context) { NotiCleanDatabase.getInstance(context).notificationDao() }
    // This scope belongs to the composition; the rule list write runs NonCancellable, so a write
    // still running completes when the screen leaves it (the editor opened from a feed filter
    // closes the screen as it saves).
    val scope = rememberCoroutineScope()
    // Read from the composition, so a locale change recomposes here and rebuilds resolveText
    // through its remember keys.
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    // Observe content version so upgraded languages re-resolve strings on change
    val translationContentVersion = LocalTranslationContentVersion.current
    // Remembered per context, so resolveText only rebuilds when the locale or content version
    // changes, not when the context does.
    val languageRepository = remember(context) { LanguageRepository(context) }
    // translationContentVersion is a key only and is not read inside the lambda. A blank result,
    // empty or whitespace, falls back to the caller's text, so a key with no translation shows the
    // fallback.
    val resolveText = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        { key: String, fallback: String ->
            languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
        }
    }
    // The initial value is the provider's current property, so the first frame shows the stored
    // value before the flow emits.
    val thisDeviceBehaviorState by provider.observeThisDeviceBehavior().collectAsState(provider.thisDeviceBehavior)
    val externalBehaviorState by provider.observeExternalBehavior().collectAsState(provider.externalBehavior)
    // Repost priorities per channel.
    val thisDeviceRepostPriorityState by provider.observeThisDeviceRepostPriority().collectAsState(provider.thisDeviceRepostPriority)
    val externalRepostPriorityState by provider.observeExternalRepostPriority().collectAsState(provider.externalRepostPriority)
    // Starts as an empty list, so the first frame shows no rules until the database emits.
    val behaviorSettingsRows by behaviorDao.observeSpecificBehaviorsWithFilters().collectAsState(emptyList())
    // Rows are converted to rules only when the row list itself changes, not on every
    // recomposition.
    val specificBehaviorRules = remember(behaviorSettingsRows) {
        behaviorSettingsRows.map { it.toRule() }
    }
    // Only rows whose behavior origin equals "system" are collected, as a set of ids for
    // membership checks.
    val systemSpecificBehaviorRuleIds = remember(behaviorSettingsRows) {
        behaviorSettingsRows
            .filter { row -> row.behavior.origin == "system" }
            .map { row -> row.behavior.id }
            .toSet()
    }
    // Also starts empty until the database emits.
    val filterPresets by behaviorDao.observeFeedFilterPresets().collectAsState(emptyList())
    // Default presets matched against the current rules.
    val defaultPresetRestoreItems = remember(specificBehaviorRules) {
        // Recomputed whenever the mapped rule list changes, so restore items track the current
        // rules.
        ShippedDefaultPresetMatcher.allDefaultPresetItems(specificBehaviorRules)
    }
    // Held as a lambda so both the editor-only branch and the ChildScreen branch render the same
    // content.
    val content: @Composable () -> Unit = {
        BehaviorSettingsContent(
            thisDeviceBehavior = thisDeviceBehaviorState,
            externalBehavior = externalBehaviorState,
            thisDeviceRepostPriority = thisDeviceRepostPriorityState,
            externalRepostPriority = externalRepostPriorityState,
            onThisDeviceBehaviorChange = { provider.thisDeviceBehavior = it },
            onExternalBehaviorChange = { provider.externalBehavior = it },
            onThisDeviceRepostPriorityChange = { provider.thisDeviceRepostPriority = it },
            onExternalRepostPriorityChange = { provider.externalRepostPriority = it },
            storedSpecificBehaviorRules = specificBehaviorRules,
            systemSpecificBehaviorRuleIds = systemSpecificBehaviorRuleIds,
            filterPresets = filterPresets,
            editorOnlyFromFilter = editorOnlyFromFilter,
            openBehaviorEditorRuleId = openBehaviorEditorRuleId,
            openBehaviorEditorRuleToken = openBehaviorEditorRuleToken,
            createFromFilterPresetName = createFromFilterPresetName,
            createFromFilterToken = createFromFilterToken,
            onOpenBehaviorEditorConsumed = onOpenBehaviorEditorConsumed,
            onCreateFromFilterConsumed = onCreateFromFilterConsumed,
            onNavigateBack = onNavigateBack,
            onOpenFilterInFeed = onOpenFilterInFeed,
            onOpenBehaviorInFeed = onOpenBehaviorInFeed,
            onSpecificBehaviorRulesChange = { updatedRules ->
                scope.launch(NonCancellable) {
                    // A rule without a filter preset, or one whose preset bears its name (its own
                    // filter), gets its own filter written to that preset.
                    val linkedRules = updatedRules.map { rule ->
                        if (rule.filterPresetId == 0L || rule.filterPresetName == rule.name) rule.copy(filterPresetId = behaviorDao.insertRuleFilterPreset(rule)) else rule
                    }
                    // The whole list is passed every time, and each rule's order is reset to its
                    // list position: rules edited into [C, A, B] are stored with orders 0, 1, 2.
                    behaviorDao.replaceSpecificBehaviors(linkedRules.mapIndexed { index, rule -> rule.copy(order = index).toEntity() })
                }
            },
            defaultPresetRestoreItems = defaultPresetRestoreItems,
            onRestoreDefaultPresets = { choices ->
                scope.launch {
                    // This launch is not NonCancellable, so it shares the composition scope's
                    // lifetime, unlike the rule list write.
                    NotiCleanDatabase.applyDefaultPresetRestoreChoices(choices)
                }
            },
            resolveText = resolveText
        )
    }
    // In editor-only mode there is no ChildScreen wrapper. The system back gesture is routed
    // straight to onNavigateBack.
    if (editorOnlyFromFilter) {
        BackHandler(onBack = onNavigateBack)
        content()
    } else {
        // pagerState and coroutineScope are passed through as given and may be null. This screen
        // always uses page index 2.
        ChildScreen(
            onNavigateBack = onNavigateBack,
            pagerState = pagerState,
            coroutineScope = coroutineScope,
            pageIndex = 2,
            modifier = Modifier.fillMaxSize(),
            content = content
        )
    }
}
