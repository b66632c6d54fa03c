/*
 * Provides read and preparation calls over the language storage DAOs: editor entries that join
 * each stored element with one language's translation, the elements whose translation text is
 * blank, and progress counts. Each public method first normalizes the language code and returns an
 * empty or zero result when it is blank, before touching storage. The refresh path first ensures
 * the translation matrix, then collects the untranslated elements. Only when none remain does it
 * reset machine translations and rebuild the matrix, so a finished language can be translated
 * again.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiTranslationDao

// This file shows part 2 of 9 of the LanguageRepository class. It holds the
// repository's suspending queries and language-refresh steps, each run through
// ioBlocking. The other parts hold the remaining members.
//
// Members from other parts that this part uses:
//   private val BASE_LANGUAGE: InstalledLanguage (companion object)
//   private fun normalizeLanguageCode(languageCode: String): String
//   private suspend fun getUntranslatedTranslationElements(normalizedCode: String): List<PendingTranslationElement>
//   private suspend fun resetMachineTranslationsForLanguageRefresh(normalizedCode: String)
//   private suspend fun ensureTranslationMatrix()
//   suspend fun countTranslationProgress(normalizedCode: String, batchElements: List<PendingTranslationElement>, processedCount: Int, batchTranslationsByKey: Map<String, String>, keepPendingOnMissing: Boolean): TranslationProgressCounts
//     (the last four parameters have default values)
//   fun getProvisionalTranslationProgressCounts(languageCode: String, batchElements: List<PendingTranslationElement>, processedCount: Int, batchTranslationsByKey: Map<String, String>, keepPendingOnMissing: Boolean = true): TranslationProgressCounts
//   private fun <T> ioBlocking(block: suspend () -> T): T
class LanguageRepository(
    private val guiElementDao: GuiElementDao,
    private val guiLangDao: GuiLangDao,
    private val guiTranslationDao: GuiTranslationDao
) {
    /**
     * Every stored element appears in the result, including those with no translation row for this
     * language, which get an empty draft.
     */
    fun getLanguagePackEditorEntries(languageCode: String): List<LanguagePackEditorEntry> {
        val normalizedCode = normalizeLanguageCode(languageCode)
        if (normalizedCode.isBlank()) return emptyList()
        return ioBlocking {
            val elements = guiElementDao.getAll()
            // With associateBy, if two rows share an element key, the later row wins.
            val translations = guiTranslationDao
                .getByLanguage(normalizedCode)
                .associateBy { it.elementKey }
            elements.map { element ->
                val translationText = translations[element.key]?.text?.trim().orEmpty()
                // The source is "manual" when either the translation row or the element is marked
                // manual, ignoring case; anything else, including a missing row, gives "seed".
                // Example: a row marked "MANUAL" on an element marked "seed" yields "manual".
                LanguagePackEditorEntry(
                    key = element.key,
                    contextDescription = element.contextDescription,
                    sourceEnglish = element.englishText,
                    translationDraft = translationText,
                    source = if (
                        translations[element.key]?.sourceType.equals("manual", ignoreCase = true) ||
                        element.sourceType.equals("manual", ignoreCase = true)
                    ) "manual" else "seed",
                    sourceType = element.sourceType,
                    androidResourceId = element.androidResourceId,
                    seedAndroidResourceId = element.seedAndroidResourceId,
                    seedContextDescription = element.seedContextDescription
                )
            }
        }
    }

    /**
     * Pending means a translation row exists for the language with null or blank text, so elements
     * with no row at all are not returned.
     */
    fun getPendingTranslationElements(languageCode: String): List<PendingTranslationElement> {
        val normalizedCode = normalizeLanguageCode(languageCode)
        if (normalizedCode.isBlank()) return emptyList()
        return ioBlocking {
            // Loads every translation row and matches the normalized code exactly in memory.
            val pendingKeys = guiTranslationDao
                .getAll()
                .asSequence()
                .filter { row -> row.languageCode == normalizedCode }
                .filter { row -> row.text.isNullOrBlank() }
                .map { it.elementKey }
                .toSet()
            // Returning early skips loading the elements when nothing is pending.
            if (pendingKeys.isEmpty()) return@ioBlocking emptyList()

            // The result is ordered by androidResourceId, and elements with equal ids keep their
            // loaded order because the sort is stable.
            guiElementDao
                .getAll()
                .asSequence()
                .filter { it.key in pendingKeys }
                .map { element ->
                    PendingTranslationElement(
                        key = element.key,
                        androidResourceId = element.androidResourceId,
                        contextDescription = element.contextDescription,
                        englishText = element.englishText
                    )
                }
                .sortedBy { it.androidResourceId }
                .toList()
        }
    }

    fun ensurePendingTranslationsForLanguage(languageCode: String) {
        val normalizedCode = normalizeLanguageCode(languageCode)
        // The base language is matched ignoring case and is never given a translation matrix.
        if (normalizedCode.isBlank() || normalizedCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) return

        ioBlocking {
            // Languages not stored in guiLangDao are left untouched.
            if (!guiLangDao.exists(normalizedCode)) return@ioBlocking
            ensureTranslationMatrix()
        }
    }

    /**
     * Returns the elements still needing translation, and forces a refresh when none are left.
     */
    fun prepareLanguageRefreshTranslationElements(languageCode: String): List<PendingTranslationElement> {
        val normalizedCode = normalizeLanguageCode(languageCode)
        if (normalizedCode.isBlank() || normalizedCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) {
            return emptyList()
        }

        return ioBlocking {
            if (!guiLangDao.exists(normalizedCode)) return@ioBlocking emptyList()

            ensureTranslationMatrix()
            val initialElements = getUntranslatedTranslationElements(normalizedCode)
            // Existing untranslated work is resumed rather than reset.
            if (initialElements.isNotEmpty()) return@ioBlocking initialElements

            // After the reset the matrix is ensured again, and the second query's result is
            // returned as is, even when it is empty.
            resetMachineTranslationsForLanguageRefresh(normalizedCode)
            ensureTranslationMatrix()
            getUntranslatedTranslationElements(normalizedCode)
        }
    }

    fun getTranslationProgressCounts(languageCode: String): TranslationProgressCounts {
        val normalizedCode = normalizeLanguageCode(languageCode)
        // A blank code gives all-zero counts without reading storage.
        if (normalizedCode.isBlank()) {
            return TranslationProgressCounts(
                totalElements = 0,
                translatedElements = 0,
                manualElements = 0,
                pendingElements = 0
            )
        }
        return ioBlocking {
            // Passing only the code leaves the batch parameters at their defaults.
            countTranslationProgress(normalizedCode)
        }
    }
}
