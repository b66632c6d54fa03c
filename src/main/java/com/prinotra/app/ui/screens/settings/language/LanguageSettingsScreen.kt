/*
 * Shows the installed GUI languages, text-size chips and the language-pack actions, and keeps the
 * state those actions share (busy, progress, message, the installable list and whether the editor
 * is open). Text comes from resolveText, which uses the English fallback whenever the repository
 * returns a blank string. Refresh, Add and installing a listed language all go through runJob,
 * which runs the job on the IO dispatcher and always clears busy and progress at the end. Remove
 * switches to the default locale first and then deletes the pack. The editor searches the selected
 * pack, keeps at most MAX_EDITOR_ENTRIES matches and groups them by GUI placement, and each entry
 * saves or reverts itself.
 */
package com.prinotra.app.ui.screens.settings.language

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.language.AvailableLanguage
import com.prinotra.app.data.language.LanguagePackEditorEntry
import com.prinotra.app.data.language.LanguagePackGuiStructure
import com.prinotra.app.data.language.LanguagePackJobs
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.language.TranslationProgressCounts
import com.prinotra.app.preferences.LocalLocaleFontScaleRate
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.preferences.LocalePreferenceProvider
import com.prinotra.app.ui.components.cards.BaseSelectionCard
import com.prinotra.app.ui.components.controls.AppButton
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import com.prinotra.app.ui.localization.formatLocalizedTemplate
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Text size choices for the selected language, as font scale rates. */
private val FONT_SCALE_OPTIONS = listOf(0.9f, 1f, 1.15f, 1.3f)

/** At most this many pack entries match an editor search at a time. */
private const val MAX_EDITOR_ENTRIES = 30

/**
 * The GUI language among the installed ones, and the text size of the selected language. Both are
 * stored in LocalePreferenceProvider; MainHost picks them up through its listeners and provides
 * them to the whole window. Below them, the pack jobs of [LanguagePackJobs]: add a language from
 * the translator, and refresh, hand-edit or remove the selected one.
 */
@Composable
fun LanguageSettingsScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null,
) {
    // Remembered per context, so recomposition does not build a new repository or provider.
    val languageRepository = remember(context) { LanguageRepository(context) }
    val localePreferenceProvider = remember(context) { LocalePreferenceProvider(context) }
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val translationContentVersion = LocalTranslationContentVersion.current
    val fontScaleRate = LocalLocaleFontScaleRate.current
    // Keyed on the locale and the content version, so the lambda is rebuilt when either changes. A
    // blank lookup falls back: if "app.settings.language.title" resolves to "", the heading reads
    // "Language".
    val resolveText = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        { key: String, fallback: String ->
            languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
        }
    }
    // Read again when translated content changes, since installing or removing a pack bumps it.
    val installedLanguages = remember(languageRepository, translationContentVersion) {
        languageRepository.getInstalledLanguages()
    }
    // Kept for as long as the context is the same, so every button uses one jobs object.
    val packJobs = remember(context) { LanguagePackJobs(context) }
    // This scope is cancelled when the screen leaves composition, and any running pack job is
    // cancelled with it.
    val jobScope = rememberCoroutineScope()
    // Null hides the list of installable languages. Add fills it, and tapping one of its cards
    // sets it back to null.
    var installable by remember { mutableStateOf<List<AvailableLanguage>?>(null) }
    // Non-null shows the progress line. The refresh and install callbacks update it, and runJob's
    // finally block clears it.
    var progress by remember { mutableStateOf<TranslationProgressCounts?>(null) }
    // Gates the Refresh, Remove and Add buttons only. Edit and the installable-language cards stay
    // clickable while it is set.
    var busy by remember { mutableStateOf(false) }
    // Shown in the error colour. Each new job clears it before it starts.
    var message by remember { mutableStateOf<String?>(null) }
    var editorOpen by remember { mutableStateOf(false) }
    // A selected code that matches no installed language counts as base, which hides the pack
    // actions. For example, a selected "de" whose installed entry has isBase false shows them.
    val selectedIsBase = installedLanguages.firstOrNull { it.code.equals(selectedLocaleCode, ignoreCase = true) }?.isBase ?: true
    // Resolved at composition, so runJob shows this text in the locale that was active when the
    // job started.
    val unavailableText = resolveText("app.settings.language.translator_unavailable", "The translator is not reachable now.")
    // Network jobs run off the main thread; a failure leaves a message instead of a crash.
    val runJob: (suspend () -> Unit) -> Unit = { job ->
        busy = true
        message = null
        jobScope.launch {
            // Every exception the job throws, not only network errors, ends up as the same
            // unavailable text.
            try {
                withContext(Dispatchers.IO) { job() }
            } catch (e: Exception) {
                message = unavailableText
            } finally {
                // Runs after success and after failure alike, so the buttons are enabled again and
                // the progress line goes away in both cases.
                busy = false
                progress = null
            }
        }
    }

    ChildScreen(
        onNavigateBack = onNavigateBack,
        pagerState = pagerState,
        coroutineScope = coroutineScope,
        pageIndex = 2,
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            AppText(
                text = resolveText("app.settings.language.title", "Language"),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(bottom = 16.dp),
            )
            // The card matching the selected code (ignoring case) is highlighted. Tapping a card
            // only writes the code to the provider, and the new locale comes back in through
            // LocalSelectedLocaleCode.
            installedLanguages.forEach { language ->
                BaseSelectionCard(
                    title = language.displayName,
                    description = language.code,
                    selected = language.code.equals(selectedLocaleCode, ignoreCase = true),
                    onClick = { localePreferenceProvider.setSelectedLocaleCode(language.code) },
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            AppText(
                text = resolveText("app.settings.language.font_scale.title", "Text size"),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            )
            // The rate is stored per selected locale. A chip counts as selected within 0.01 of the
            // current rate, so a stored 1.15 selects the "115%" chip, while a stored 1.2 selects
            // no chip.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FONT_SCALE_OPTIONS.forEach { rate ->
                    FilterChip(
                        selected = abs(rate - fontScaleRate) < 0.01f,
                        onClick = { localePreferenceProvider.setFontScaleRate(selectedLocaleCode, rate) },
                        label = { AppText("${(rate * 100).roundToInt()}%") },
                    )
                }
            }

            AppText(
                text = resolveText("app.settings.language.packs.title", "Language packs"),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            )
            // Failed keys count as done. With 40 translated and 2 failed out of 120, the line
            // reads "42/120".
            progress?.let {
                AppText(
                    formatLocalizedTemplate(
                        resolveText("app.settings.language.packs.progress_template", "Translating… {done}/{total}"),
                        mapOf("done" to (it.translatedKeys + it.failedKeys).toString(), "total" to it.totalKeys.toString()),
                    )
                )
            }
            message?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
            // Refresh, edit and remove are offered only for a selected pack that is not a base
            // language.
            if (!selectedIsBase) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Refreshes the pack of the selected code. Each progress report replaces the
                    // counter shown above.
                    AppButton(
                        text = resolveText("app.settings.language.packs.refresh", "Refresh"),
                        enabled = !busy,
                        onClick = { runJob { packJobs.refresh(selectedLocaleCode) { progress = it } } },
                    )
                    // Only toggles the editor. It is not disabled while a job runs.
                    AppButton(
                        text = resolveText("app.settings.language.packs.edit", "Edit pack"),
                        onClick = { editorOpen = !editorOpen },
                    )
                    // Runs directly on the main thread, not through runJob, so it neither sets
                    // busy nor shows a failure message. The code is captured before the selection
                    // moves to the default locale, and that switch happens before the pack is
                    // deleted.
                    AppButton(
                        text = resolveText("app.settings.language.packs.remove", "Remove"),
                        enabled = !busy,
                        onClick = {
                            val removed = selectedLocaleCode
                            editorOpen = false
                            localePreferenceProvider.setSelectedLocaleCode(LocalePreferenceProvider.DEFAULT_LOCALE_CODE)
                            packJobs.remove(removed)
                        },
                    )
                }
                if (editorOpen) {
                    LanguagePackEditor(languageRepository, packJobs, selectedLocaleCode, translationContentVersion, resolveText)
                }
            }
            // Fetches the languages that can be installed. If the fetch fails, installable keeps
            // its previous value and the error text appears.
            AppButton(
                text = resolveText("app.settings.language.packs.add", "Add a language"),
                enabled = !busy,
                onClick = { runJob { installable = packJobs.getInstallableLanguages() } },
            )
            // Tapping a language hides the list and installs that language with a progress
            // counter.
            installable?.forEach { language ->
                BaseSelectionCard(
                    title = language.displayName,
                    description = language.code,
                    selected = false,
                    onClick = {
                        installable = null
                        runJob { packJobs.install(language) { progress = it } }
                    },
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
        }
    }
}

/** Hand edits of the selected pack: the entries matching a search, grouped as the GUI places them. */
@Composable
private fun LanguagePackEditor(
    languageRepository: LanguageRepository,
    packJobs: LanguagePackJobs,
    languageCode: String,
    translationContentVersion: Int,
    resolveText: (String, String) -> String,
) {
    var query by remember { mutableStateOf("") }
    // Recomputed when the language, the content version (bumped by saves and reverts) or the query
    // changes. A blank query shows nothing. Otherwise the code keeps entries whose key or English
    // text contains the query (ignoring case), takes the first 30 and groups them.
    val groups = remember(languageCode, translationContentVersion, query) {
        if (query.isBlank()) {
            emptyList()
        } else {
            languageRepository.getLanguagePackEditorEntries(languageCode)
                .filter { it.key.contains(query, ignoreCase = true) || it.englishText.contains(query, ignoreCase = true) }
                .take(MAX_EDITOR_ENTRIES)
                .groupLanguagePackEntries(resolveText)
        }
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        label = { AppText(resolveText("app.settings.language.edit_pack.search", "Search texts")) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    )
    // Section titles fall back to the section id when their key resolves blank.
    groups.forEach { group ->
        AppText(group.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
        group.sections.forEach { section ->
            AppText(resolveText(section.titleKey, section.id), style = MaterialTheme.typography.labelMedium)
            section.entries.forEach { entry ->
                LanguagePackEntryEditor(packJobs, languageCode, entry, resolveText)
            }
        }
    }
}

/**
 * One entry: its English text, a field holding the translation, a placeholder warning after a
 * rejected save, and Save plus Revert for hand-made entries.
 */
@Composable
private fun LanguagePackEntryEditor(
    packJobs: LanguagePackJobs,
    languageCode: String,
    entry: LanguagePackEditorEntry,
    resolveText: (String, String) -> String,
) {
    val scope = rememberCoroutineScope()
    // Both values are keyed on the entry, so when a different entry arrives the field resets to
    // its stored translation and the warning clears.
    var text by remember(entry) { mutableStateOf(entry.translatedText) }
    var rejected by remember(entry) { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        AppText(entry.englishText, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
        if (rejected) {
            AppText(
                resolveText("app.settings.language.edit_pack.placeholders_mismatch", "The {placeholders} must match the English text."),
                color = MaterialTheme.colorScheme.error,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppButton(
                text = resolveText("app.settings.language.edit_pack.save", "Save"),
                onClick = {
                    scope.launch {
                        // The hand text is stored at once; reporting it to the translator may fail offline.
                        rejected = !runCatching {
                            // A false result from saveManualEntry shows the placeholder warning.
                            // An exception maps to true through getOrDefault, so a failure while
                            // offline shows no warning.
                            withContext(Dispatchers.IO) { packJobs.saveManualEntry(languageCode, entry, text) }
                        }.getOrDefault(true)
                    }
                },
            )
            // Revert is offered only when the source type is exactly "manual". It runs on the main
            // thread and gives no feedback.
            if (entry.sourceType == "manual") {
                AppButton(
                    text = resolveText("app.settings.language.edit_pack.revert", "Revert"),
                    onClick = { packJobs.revertManualEntry(languageCode, entry.key) },
                )
            }
        }
    }
}

/** Groups entries by their GUI placement, in the structure's order. */
private fun List<LanguagePackEditorEntry>.groupLanguagePackEntries(
    resolveText: (String, String) -> String,
): List<LanguagePackEntryGroup> =
    map { LanguagePackGuiStructure.resolve(it.key) to it }
        .groupBy { it.first.group }
        .toList()
        .sortedBy { it.first.order }
        .map { (group, placed) ->
            LanguagePackEntryGroup(
                id = group.id,
                title = resolveText(group.titleKey, group.id),
                sections = placed.groupBy { it.first.section }
                    .toList()
                    .sortedBy { it.first.order }
                    .map { (section, entries) ->
                        LanguagePackEntrySection(id = section.id, titleKey = section.titleKey, entries = entries.map { it.second })
                    },
            )
        }
