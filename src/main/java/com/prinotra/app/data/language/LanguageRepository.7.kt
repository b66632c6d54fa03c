/*
 * Keeps the stored GUI language tables in line with the bundled seed data. Synchronization merges
 * DEFAULT_GUI_ELEMENTS into stored elements, keeps rows whose source is manual, and marks seed
 * machine translations pending when an element's context description changed. Three routines each
 * mark a fixed key list pending once, each guarded by its own SharedPreferences flag. Other
 * routines delete seeded base-language translations, record English as installed, and decide
 * whether a stored translation is fit to show.
 */
package com.prinotra.app.data.language

import android.content.Context
import android.content.SharedPreferences
import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiLangEntity
import com.prinotra.app.data.language.storage.GuiTranslationDao
import com.prinotra.app.data.language.storage.GuiTranslationEntity

// Suspend routines of LanguageRepository that re-sync seeded GUI elements,
// invalidate machine translations once per version flag, drop seeded base
// translations, install the English base language, and check whether a
// translation has usable text.
// Members used here, declared elsewhere in the class:
//   val BASE_LANGUAGE: InstalledLanguage
//   val DEFAULT_GUI_ELEMENTS: List<GuiElementEntity>
//   val PLACEHOLDER_TEMPLATE_KEYS: List<String>
//   val DOMAIN_TERM_GUI_KEYS: List<String>
//   val FILTER_STATE_TRANSLATION_FIX_KEYS: List<String>
//   PREFS_NAME
class LanguageRepository(
    private val context: Context,
    private val languageDatabase: LanguageDatabase
    ) {
    /**
     * Holds the once-only invalidation flags.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val guiElementDao: GuiElementDao = languageDatabase.guiElementDao()
    private val guiTranslationDao: GuiTranslationDao = languageDatabase.guiTranslationDao()
    private val guiLangDao: GuiLangDao = languageDatabase.guiLangDao()

    /**
     * A flag's text is its preference key, so renaming one makes that invalidation run again,
     * because the new key reads false.
     */
    companion object {
        private const val PREF_CONTEXT_REFINEMENT_INVALIDATION_V7 =
            "context_refinement_invalidation_2026_07_03_placeholder_preserve_v7"
        private const val PREF_DOMAIN_TERM_CONTEXT_INVALIDATION =
            "domain_term_context_invalidation_2026_07_08_v2"
        private const val PREF_FILTER_STATE_TRANSLATION_FIX_INVALIDATION =
            "filter_state_translation_fix_invalidation_2026_07_24_v1"

        private const val TRANSLATION_STATE_READY = "ready"
        private const val TRANSLATION_STATE_PENDING = "pending"
        private const val SOURCE_SEED = "seed"
        private const val SOURCE_MANUAL = "manual"
    }

    private suspend fun synchronizeGuiElementsForInstalledVersion() {
        // If two stored rows share a key, associateBy keeps the last one.
        val existingByKey = guiElementDao.getAll().associateBy { it.key }
        val changedKeys = mutableListOf<String>()
        val elements = DEFAULT_GUI_ELEMENTS.map { sourceElement ->
            val existing = existingByKey[sourceElement.key]
            when {
                // For a new key, the seed element is stored with androidResourceName set from
                // androidResourceId.
                existing == null -> sourceElement.copy(
                    androidResourceName = sourceElement.androidResourceId,
                    androidResourceId = sourceElement.androidResourceId,
                    sourceType = sourceElement.sourceType
                )
                // Manual rows keep their own fields, such as the context description. They take
                // only the seed's resource id, English text and seed context description. "MANUAL"
                // also matches, and it is stored back in lowercase.
                existing.sourceType.equals(SOURCE_MANUAL, ignoreCase = true) -> existing.copy(
                    androidResourceId = sourceElement.androidResourceId,
                    englishText = sourceElement.englishText,
                    sourceType = SOURCE_MANUAL,
                    seedContextDescription = sourceElement.seedContextDescription
                )
                else -> {
                    // Only seed-sourced rows reach this branch. If the stored context description
                    // differs from the seed's, the machine translations were made for the old
                    // context, so the key is collected.
                    if (existing.contextDescription != sourceElement.contextDescription) {
                        changedKeys += sourceElement.key
                    }
                    sourceElement.copy(
                        androidResourceName = sourceElement.androidResourceId,
                        androidResourceId = sourceElement.androidResourceId,
                        sourceType = sourceElement.sourceType
                    )
                }
            }
        }

        if (elements.isNotEmpty()) {
            guiElementDao.upsertAll(elements)
        }
        if (changedKeys.isNotEmpty()) {
            // Changed keys are stamped with the base language code and the current time.
            guiTranslationDao.markMachineTranslationsPendingByKeys(
                keys = changedKeys,
                sourceType = SOURCE_SEED,
                translationState = TRANSLATION_STATE_PENDING,
                updatedByLangCode = BASE_LANGUAGE.code,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        }

        // Blank and duplicate keys are dropped to form the keep-list. Stored elements whose keys
        // fall outside it, manual ones included, go to deleteKeysNotIn.
        val requiredKeys = elements
            .map { it.key }
            .filter { it.isNotBlank() }
            .distinct()
        // With no usable key the delete is skipped, so an empty keep-list never reaches
        // deleteKeysNotIn.
        if (requiredKeys.isEmpty()) return
        guiElementDao.deleteKeysNotIn(requiredKeys)
    }

    private suspend fun invalidateMachineTranslationsForContextRefinementIfNeeded() {
        if (prefs.getBoolean(PREF_CONTEXT_REFINEMENT_INVALIDATION_V7, false)) return

        guiTranslationDao.markMachineTranslationsPendingByKeys(
            keys = PLACEHOLDER_TEMPLATE_KEYS,
            sourceType = SOURCE_SEED,
            translationState = TRANSLATION_STATE_PENDING,
            updatedByLangCode = BASE_LANGUAGE.code,
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        // The flag is written only after the DAO call returns. If that call throws, the flag stays
        // false and the next call retries.
        prefs.edit().putBoolean(PREF_CONTEXT_REFINEMENT_INVALIDATION_V7, true).apply()
    }

    private suspend fun invalidateMachineTranslationsForDomainTermContextIfNeeded() {
        if (prefs.getBoolean(PREF_DOMAIN_TERM_CONTEXT_INVALIDATION, false)) return

        // An empty key list returns without setting the flag, so the invalidation still runs once
        // keys exist.
        if (DOMAIN_TERM_GUI_KEYS.isEmpty()) return

        guiTranslationDao.markMachineTranslationsPendingByKeys(
            keys = DOMAIN_TERM_GUI_KEYS,
            sourceType = SOURCE_SEED,
            translationState = TRANSLATION_STATE_PENDING,
            updatedByLangCode = BASE_LANGUAGE.code,
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        prefs.edit().putBoolean(PREF_DOMAIN_TERM_CONTEXT_INVALIDATION, true).apply()
    }

    private suspend fun invalidateMachineTranslationsForFilterStateTranslationFixIfNeeded() {
        if (prefs.getBoolean(PREF_FILTER_STATE_TRANSLATION_FIX_INVALIDATION, false)) return

        guiTranslationDao.markMachineTranslationsPendingByKeys(
            keys = FILTER_STATE_TRANSLATION_FIX_KEYS,
            sourceType = SOURCE_SEED,
            translationState = TRANSLATION_STATE_PENDING,
            updatedByLangCode = BASE_LANGUAGE.code,
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        prefs.edit().putBoolean(PREF_FILTER_STATE_TRANSLATION_FIX_INVALIDATION, true).apply()
    }

    private suspend fun removeSeededBaseTranslations() {
        // Only seed rows of the base language are removed; its rows from other sources stay.
        guiTranslationDao.deleteByLanguageAndSource(
            langCode = BASE_LANGUAGE.code,
            sourceType = SOURCE_SEED
        )
    }

    private suspend fun ensureEnglishLanguageInstalled() {
        val baseLanguage = BASE_LANGUAGE
        // Upsert overwrites any stored row for the code and refreshes the sync time. displayName
        // fills both name columns.
        guiLangDao.upsert(
            GuiLangEntity(
                langCode = baseLanguage.code,
                displayName = baseLanguage.displayName,
                languageDisplayName = baseLanguage.displayName,
                installed = true,
                lastSyncedAtEpochMillis = System.currentTimeMillis(),
                version = 4
            )
        )
    }

    /**
     * Blank text always fails, and the ready state passes. Otherwise only the manual source
     * passes, and it is compared case-sensitively, unlike in synchronization. Example: text
     * "Drucken", state pending, source seed gives false; the same with source manual gives true.
     */
    internal fun translationHasUsableText(translation: GuiTranslationEntity): Boolean {
        if (translation.text.isNullOrBlank()) return false
        if (translation.translationState == TRANSLATION_STATE_READY) return true

        // Manual values are user-authored and stay usable even when not marked ready.
        return translation.sourceType == SOURCE_MANUAL
    }

}
