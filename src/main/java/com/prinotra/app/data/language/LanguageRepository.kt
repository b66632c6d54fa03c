package com.prinotra.app.data.language

import android.content.Context
import com.google.gson.Gson
import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.app.data.language.storage.GuiLangEntity
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import java.util.Locale

class LanguageRepository(context: Context) {
    private val appContext = context.applicationContext
    private val database = NotiCleanDatabase.getInstance(appContext)
    private val guiElementDao = database.guiElementDao()
    private val guiLangDao = database.guiLangDao()
    private val guiTranslationDao = database.guiTranslationDao()

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    init {
        // Storage setup runs synchronously during construction, so every method below can assume
        // the language tables are already initialised; building this class blocks the calling
        // thread until that finishes.
        ioBlocking { bootstrapLanguageStorage() }
    }

    fun getInstalledLanguages(): List<InstalledLanguage> {
        return ioBlocking { guiLangDao.getAll() }.map { entity ->
            InstalledLanguage(
                code = entity.tag,
                displayName = entity.displayName,
                baseLanguage = entity.isBase
            )
        }
    }

    fun addLanguage(language: AvailableLanguage) {
        val code = normalizeLanguageCode(language.code)
        // A blank display name falls back to the upper-cased code, for example "de" becomes "DE".
        val displayName = language.displayName.trim().ifBlank { code.uppercase(Locale.ROOT) }
        // The base language is implicit and never stored as an added language, so a request to add
        // it does nothing. The check runs after normalisation, so "EN" or " en " are caught too.
        if (code.equals(BASE_LANGUAGE.code, ignoreCase = true)) return

        ioBlocking {
            // An existing row is left untouched, keeping its original added time and matrix
            // version. The matrix is still re-checked below, so calling this again for an
            // installed language can fill in missing translations.
            if (!guiLangDao.exists(code)) {
                guiLangDao.upsert(
                    GuiLangEntity(
                        tag = code,
                        displayName = displayName,
                        nativeName = resolveNativeName(code, displayName),
                        isBase = false,
                        addedAtEpochMillis = System.currentTimeMillis(),
                        matrixVersion = CURRENT_SOURCE_DICTIONARY_VERSION
                    )
                )
            }

            // Runs inside the same blocking IO call as the insert, so the new language row is
            // visible when the matrix is extended.
            ensureTranslationMatrix()
        }
    }

    fun removeLanguage(code: String) {
        val normalizedCode = normalizeLanguageCode(code)
        // The base language can never be removed; a request for it returns without touching
        // storage.
        if (normalizedCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) return

        ioBlocking {
            guiLangDao.deleteByTag(normalizedCode)
        }
    }

    fun isInstalled(code: String): Boolean {
        val normalizedCode = normalizeLanguageCode(code)
        return ioBlocking { guiLangDao.exists(normalizedCode) }
    }

    fun getDisplayName(code: String): String {
        val normalizedCode = normalizeLanguageCode(code)
        // When the language is not stored, the upper-cased normalised code is used as the display
        // name instead of returning null.
        return ioBlocking { guiLangDao.getByTag(normalizedCode)?.displayName }
            ?: normalizedCode.uppercase(Locale.ROOT)
    }

    /**
     * Only translations with non-empty text are exported; a null text is mapped to an empty string
     * so every entry has a non-null value.
     */
    fun getManualPackEntries(languageCode: String): List<ManualLanguagePackEntry> {
        val normalizedCode = normalizeLanguageCode(languageCode)
        return ioBlocking {
            guiTranslationDao.getNonEmptyByLanguage(normalizedCode)
        }.map { translation ->
            ManualLanguagePackEntry(
                key = translation.elementKey,
                text = translation.text.orEmpty()
            )
        }
    }

    companion object {
        private const val TAG = "LanguageRepository"
        private const val PREFS_NAME = "com.prinotra.app.language"
        /**
         * The versioned preference keys below each mark a one-time storage step as done. Changing
         * a key's text makes that step run again on installs that already recorded the old key.
         */
        private const val KEY_DB_IMPORTED = "language_db_imported_v1"
        private const val KEY_INSTALLED = "installed_languages"
        private const val KEY_MANUAL_PACKS = "manual_language_packs"
        private const val KEY_GUI_APP_PREFIX_MIGRATION_APPLIED = "gui_app_prefix_migration_v1"
        private const val KEY_CONTEXT_REFINEMENT_INVALIDATION_APPLIED =
            "context_refinement_invalidation_2026_07_03_placeholder_preserve_v7"
        private const val KEY_FILTER_STATE_TRANSLATION_FIX_INVALIDATION_APPLIED =
            "filter_state_translation_fix_invalidation_2026_07_24_v1"
        /**
         * Matches a brace token with at least one character and no nested braces, such as
         * "{count}"; "{}" and "{{x}}" as a whole do not match.
         */
        private val PLACEHOLDER_TOKEN_REGEX = Regex("\\{[^{}]+\\}")

        /**
         * These string values are written to storage, so changing them would stop existing rows
         * from matching.
         */
        private const val SOURCE_SEED = "seed"
        private const val SOURCE_MANUAL = "manual"
        private const val ELEMENT_SOURCE_SEED = "seed"
        private const val ELEMENT_SOURCE_MANUAL = "manual"

        private const val STATE_PENDING = "pending"
        private const val STATE_READY = "ready"
        private const val STATE_FAILED = "failed"
        /**
         * Caps how much of a rejected translation is written to the log.
         */
        private const val REJECTED_TRANSLATION_LOG_MAX_CHARS = 240

        private const val DEFAULT_CONTEXT_DESCRIPTION = "GUI text element"
        private const val MACHINE_CONTEXT_DESCRIPTION = "Machine-translated GUI key"
        private const val LEGACY_CONTEXT_DESCRIPTION = "Imported from legacy manual language pack"
        private const val MANUAL_CONTEXT_DESCRIPTION = "Manually added GUI key from language pack editor"

        /**
         * Stamped on seeded elements and on newly added languages; raising it marks older matrices
         * as behind the current source dictionary.
         */
        private const val CURRENT_SOURCE_DICTIONARY_VERSION = 4

        /**
         * The only language flagged as base; add and remove compare against its code.
         */
        private val BASE_LANGUAGE = InstalledLanguage(
            code = "en",
            displayName = "English",
            baseLanguage = true
        )

        /**
         * Seed element list for the translation matrix: the generated defaults first, then the
         * filter-state keys, then the domain-term keys. Lazy so the key lists it reads are
         * initialised before the first access.
         */
        private val DEFAULT_GUI_ELEMENTS: List<GuiElementEntity> by lazy {
            buildList {
                addAll(createDefaultGuiElements())
                // These keys are listed in full here so they are seeded with the current
                // dictionary version even when the generated defaults do not include them.
                addAll(
                    FILTER_STATE_TRANSLATION_FIX_KEYS.map { key ->
                        GuiElementEntity(
                            key = key,
                            context = DEFAULT_CONTEXT_DESCRIPTION,
                            sourceDictionaryVersion = CURRENT_SOURCE_DICTIONARY_VERSION,
                            source = SOURCE_SEED
                        )
                    }
                )
                addAll(
                    DOMAIN_TERM_GUI_KEYS.map { key ->
                        GuiElementEntity(
                            key = key,
                            context = DEFAULT_CONTEXT_DESCRIPTION,
                            sourceDictionaryVersion = CURRENT_SOURCE_DICTIONARY_VERSION,
                            source = SOURCE_SEED
                        )
                    }
                )
            }
        }

        private val FILTER_STATE_TRANSLATION_FIX_KEYS = listOf(
            "app.filter.section.state",
            "app.filter.message.no_state",
            "app.filter.message.state_unavailable_for_behavior",
            "app.filter.logic.and",
            "app.filter.logic.or",
            "app.filter.summary.or_block_template",
            "app.filter.a11y.remove_or_block",
            "app.filter.a11y.clear_and_text",
            "app.filter.a11y.clear_and_title",
            "app.behavior.editor.or_block_unsupported",
            "app.filter.message.unsupported_for_behavior_rules"
        )

        /**
         * Keys whose text carries placeholders: every catalog key from the app source plus the
         * explicit list below. A key can appear in both parts, so this list may hold duplicates.
         */
        private val PLACEHOLDER_TEMPLATE_KEYS: List<String> by lazy {
            buildList {
                addAll(
                    AppLanguageKeys.catalogDefinitions.entries
                        .filter { (_, definition) ->
                            definition.source == KeyCatalog.AppSource
                        }
                        .map { (key, _) -> key }
                )

                addAll(
                    listOf(
                        AppLanguageKeys.APP_FILTER_SUMMARY_TOP_APP_PACKAGE_LABEL_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_SUMMARY_TOP_APP_IDENTIFIER_LABEL_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_SUMMARY_AND_BLOCK_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_SUMMARY_OR_BLOCK_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_SUMMARY_APP_SCOPE_EXCLUDE_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_A11Y_REMOVE_AND_TEXT_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_A11Y_CLEAR_AND_TEXT_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_A11Y_REMOVE_OR_BLOCK_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_MESSAGE_TEXT_HINT_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_MESSAGE_MATCH_SUMMARY_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_MESSAGE_NO_TEXT_LOADED_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_MESSAGE_NO_TEXT_AVAILABLE_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_MESSAGE_UNSUPPORTED_FOR_BEHAVIOR_RULES_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_MESSAGE_APPLIES_AFTER_ENABLE_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_STATE_SUMMARY_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_HISTORY_SOURCE_APP_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_HISTORY_SOURCE_CHANNEL_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_HISTORY_SOURCE_BEHAVIOR_TEMPLATE,
                        AppLanguageKeys.APP_FILTER_HISTORY_SOURCE_RULE_PREFIX,
                        AppLanguageKeys.APP_FILTER_PICKER_FALLBACK_PACKAGE_LABEL_PREFIX,
                        AppLanguageKeys.APP_BEHAVIOR_RUNTIME_PERMISSION_GRANT_MESSAGE_TEMPLATE,
                        AppLanguageKeys.APP_BEHAVIOR_RUNTIME_RULE_DISABLED_MESSAGE_TEMPLATE,
                        AppLanguageKeys.APP_BEHAVIOR_EVENT_PACKAGES_LABEL_TEMPLATE,
                        AppLanguageKeys.APP_BEHAVIOR_EVENT_KEYWORDS_LABEL_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_SUMMARY_BASE_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_TRIGGERS_PART_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_FILTERS_PART_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_VALUES_PART_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_MATCH_CHANNELS_PART_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_MATCH_APPS_PART_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_MATCH_KEYWORDS_PART_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_MATCH_TRIGGERS_PART_TEMPLATE,
                        AppLanguageKeys.APP_HOME_BEHAVIOR_MATCH_REMOVE_PART_TEMPLATE,
                        AppLanguageKeys.APP_PERMISSIONS_REQUIRED_SUBTITLE_TEMPLATE,
                        AppLanguageKeys.APP_LANGUAGE_SOURCE_ENTRY_COUNT_TEMPLATE,
                        AppLanguageKeys.GUI_LANGUAGE_PACK_PROFILE_ESCAPED_DOUBLE_QUOTE,
                        AppLanguageKeys.GUI_LANGUAGE_PACK_PROFILE_ESCAPED_SINGLE_QUOTE
                    )
                )
            }
        }

        private val DOMAIN_TERM_GUI_KEYS: List<String> by lazy { createDomainTermGuiKeys() }

        /**
         * Keys whose context descriptions were refined; the matching invalidation flag above
         * controls the one-time reset of their stored translations.
         */
        private val CONTEXT_REFINED_KEYS = listOf(
            "app.main.nav.feed.label",
            "app.settings.navigation.about.title",
            "app.home.listener.enabled.title",
            "app.settings.navigation.retention.title",
            "app.settings.theme.option.grey.title",
            "app.settings.theme.option.grey.description",
            "app.settings.theme.option.steel.title",
            "app.settings.theme.option.steel.description",
            "app.settings.theme.option.red.title",
            "app.settings.theme.option.red.description",
            "app.settings.theme.option.green.title",
            "app.settings.theme.option.green.description",
            "app.settings.theme.option.blue.title",
            "app.settings.theme.option.blue.description",
            "app.settings.theme.option.purple.title",
            "app.settings.theme.option.purple.description"
        )

        /**
         * Versioned separately from the context-refinement flag, so the two invalidations are
         * recorded independently.
         */
        private const val KEY_DOMAIN_TERM_CONTEXT_INVALIDATION_APPLIED =
            "domain_term_context_invalidation_2026_07_08_v2"
    }
}
