/*
 * Brings the GUI language tables to a consistent state at startup by running a fixed sequence of
 * awaited steps over the element, language and translation stores. One step re-queues machine
 * translations for non-base languages whose dictionary version differs from 4, then stamps every
 * such language with version 4 so it only runs again if that version changes. Another step
 * rewrites legacy element keys to their canonical catalog keys, moves each element's translations
 * to the new key and deletes the old row. That migration is guarded by a SharedPreferences flag
 * that is set only after a full pass.
 */
package com.prinotra.app.data.language

import android.content.SharedPreferences
import android.util.Log
import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiLangEntity
import com.prinotra.app.data.language.storage.GuiTranslationDao
import com.prinotra.app.data.language.storage.GuiTranslationEntity
import com.prinotra.shared.localization.AppGuiCatalog

// Startup bootstrap of the GUI language storage, plus the helpers that invalidate
// machine translations and migrate legacy GUI key prefixes.
class LanguageRepository(
    private val guiElementDao: GuiElementDao,
    private val guiLangDao: GuiLangDao,
    private val guiTranslationDao: GuiTranslationDao,
    private val prefs: SharedPreferences
) {
    /**
     * Each step is awaited before the next starts, so the order written here is the order the
     * stores are changed in.
     */
    private suspend fun bootstrapLanguageStorage() {
        ensureEnglishLanguageInstalled()
        importLegacyPreferencesIfNeeded()
        migrateLegacyGuiKeyPrefixesIfNeeded()
        synchronizeGuiElementsForInstalledVersion()
        ensureTranslationMatrix()
        invalidateMachineTranslationsForDictionaryVersionIfNeeded()
        invalidateMachineTranslationsForContextRefinementIfNeeded()
        invalidateMachineTranslationsForDomainTermContextIfNeeded()
        invalidateMachineTranslationsForFilterStateTranslationFixIfNeeded()
        removeSeededBaseTranslations()
    }

    private suspend fun invalidateMachineTranslationsForDictionaryVersionIfNeeded() {
        // Languages whose source dictionary is older than version 4 need refreshing.
        val languagesToRefresh = guiLangDao.getAll()
            .filter { it.sourceDictionaryVersion != 4 }
        // When every language is already at version 4, nothing is written.
        if (languagesToRefresh.isEmpty()) return

        // Base languages get no translation reset but are still stamped with version 4 below.
        val machineLanguageCodes = languagesToRefresh
            .filterNot(GuiLangEntity::isBase)
            .map(GuiLangEntity::tag)
        val now = System.currentTimeMillis()
        if (machineLanguageCodes.isNotEmpty()) {
            guiTranslationDao.markMachineTranslationsPendingByLanguageCodes(
                machineLanguageCodes,
                "seed",
                "pending",
                now
            )
        }
        // Stamping version 4 on every selected language, base ones included, makes later calls
        // return at the empty check.
        guiLangDao.upsertAll(
            languagesToRefresh.map {
                it.copy(sourceDictionaryVersion = 4)
            }
        )
    }

    private suspend fun migrateLegacyGuiKeyPrefixesIfNeeded() {
        // The flag is only set at the end, so a run that throws partway is repeated on the next
        // start.
        if (prefs.getBoolean(LEGACY_PREFIX_MIGRATION_FLAG, false)) return
        val seedsByCanonicalKey = DEFAULT_GUI_ELEMENTS.associateBy(GuiElementEntity::key)
        // Returning here leaves the flag unset, so the migration is tried again once seeds are
        // available.
        if (seedsByCanonicalKey.isEmpty()) {
            Log.w(
                "LanguageRepository",
                "Skipping GUI prefix migration because app-gui-catalog seeds are empty"
            )
            return
        }
        // associateBy keeps the last row for a duplicated key.
        val rows = guiElementDao.getAll().associateBy(GuiElementEntity::key)
        val translationsByKey = guiTranslationDao.getAll().groupBy(GuiTranslationEntity::elementKey)
        rows.forEach { (legacyKey, legacyRow) ->
            if (legacyKey.startsWith("app.") || legacyKey.startsWith("site.")) return@forEach
            val canonicalKey = AppGuiCatalog.canonicalGuiKey(legacyKey)
            // Rows are skipped when canonicalization leaves the key unchanged or the catalog has
            // no seed for the result.
            if (canonicalKey == legacyKey || !seedsByCanonicalKey.containsKey(canonicalKey)) return@forEach
            val seed = seedsByCanonicalKey.getValue(canonicalKey)
            // Manual rows keep their own content and only take the seed's reference fields, plus
            // its description when theirs is blank; all other rows are replaced by the seed,
            // keeping only their sourceType.
            val migrated = if (legacyRow.sourceType.equals("manual", ignoreCase = true)) {
                legacyRow.copy(
                    key = canonicalKey,
                    contextDescription = legacyRow.contextDescription.ifBlank { seed.contextDescription },
                    seedAndroidResourceId = seed.androidResourceId,
                    seedEnglishText = seed.englishText,
                    seedContextDescription = seed.seedContextDescription
                )
            } else {
                seed.copy(
                    androidResourceId = seed.androidResourceId,
                    seedAndroidResourceId = seed.androidResourceId,
                    sourceType = legacyRow.sourceType
                )
            }
            guiElementDao.upsert(migrated)
            translationsByKey[legacyKey].orEmpty().forEach { translation ->
                guiTranslationDao.upsert(translation.copy(elementKey = canonicalKey))
            }
            // The legacy row is deleted only after the canonical row and its translations are
            // written.
            guiElementDao.deleteByKey(legacyKey)
        }
        prefs.edit().putBoolean(LEGACY_PREFIX_MIGRATION_FLAG, true).apply()
    }

    companion object {
        /**
         * Changing this key makes the migration run again on devices that already ran it.
         */
        private const val LEGACY_PREFIX_MIGRATION_FLAG = "gui_app_prefix_migration_v1"
    }
}
