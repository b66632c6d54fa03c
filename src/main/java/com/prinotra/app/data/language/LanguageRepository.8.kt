/*
 * Computes translation progress for GUI text elements in one language and prepares the stored
 * translation rows, working through three DAOs. Elements and the language's translation rows are
 * loaded in full and joined in memory by element key. When counting progress, an in-progress batch
 * can override stored state for the keys already attempted. Other helpers list elements still
 * lacking usable text, reset machine translations before a refresh, seed pending rows for each
 * missing non-base language and element pair, and insert a GUI element only when its key is
 * absent.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiTranslationDao
import com.prinotra.app.data.language.storage.GuiTranslationEntity
import com.prinotra.shared.translation.TemplatePlaceholderSupport

class LanguageRepository(
    private val guiElementDao: GuiElementDao,
    private val guiLangDao: GuiLangDao,
    private val guiTranslationDao: GuiTranslationDao
)
{
    /**
     * Each element maps to exactly one category, and each category feeds one counter in
     * countTranslationProgress.
     */
    private enum class TranslationProgressCategory {
        TRANSLATED,
        FAILED,
        PENDING,
    }

    /**
     * Elements whose position in batchKeysInOrder is below processedBatchCount are classified from
     * batchTranslationsByKey; every other element uses its stored row. Example: batch [a, b, c]
     * with processedBatchCount 2 judges a and b by their batch results and c by its stored row.
     * Each element is counted once, so translated + failed + pending equals total.
     */
    private suspend fun countTranslationProgress(
        normalizedCode: String,
        batchKeysInOrder: List<String>? = null,
        processedBatchCount: Int = 0,
        batchTranslationsByKey: Map<String, String> = emptyMap(),
        keepPendingOnMissing: Boolean = true
    ): TranslationProgressCounts
    {
        val elements = guiElementDao.getAll()
        // associateBy keeps the last row when one element key has several rows for this language.
        val translationsByKey = guiTranslationDao.getAll()
            .asSequence()
            .filter { translation -> translation.languageCode == normalizedCode }
            .associateBy { translation -> translation.elementKey }
        val elementsByKey = elements.associateBy { element -> element.key }
        // A key listed twice in the batch keeps its later index. A null batch list yields an empty
        // map, so every element falls back to stored state.
        val batchKeyIndex = batchKeysInOrder
            ?.foldIndexed(mutableMapOf<String, Int>()) { index, acc, key ->
                acc[key] = index
                acc
            }
            ?: emptyMap()

        var translatedCount = 0
        var failedCount = 0
        var pendingCount = 0

        elements.forEach { element ->
            val batchIndex = batchKeyIndex[element.key]
            // Batch keys before processedBatchCount were already attempted in this run.
            val category = when {
                batchIndex == null -> classifyStoredTranslationProgress(translationsByKey[element.key])
                batchIndex < processedBatchCount -> {
                    // Falls back to the element key as source text when no English text is found.
                    val englishText = elementsByKey[element.key]?.englishText ?: element.key
                    classifyAttemptedTranslationProgress(
                        englishSourceText = englishText,
                        translatedText = batchTranslationsByKey[element.key],
                        keepPendingOnMissing = keepPendingOnMissing,
                    )
                }
                else -> classifyStoredTranslationProgress(translationsByKey[element.key])
            }

            when (category) {
                TranslationProgressCategory.TRANSLATED -> translatedCount += 1
                TranslationProgressCategory.FAILED -> failedCount += 1
                TranslationProgressCategory.PENDING -> pendingCount += 1
            }
        }

        return TranslationProgressCounts(
            total = elements.size,
            translated = translatedCount,
            failed = failedCount,
            pending = pendingCount,
        )
    }

    /**
     * Usable text wins over a "failed" state, and a missing row counts as pending.
     */
    private fun classifyStoredTranslationProgress(
        translation: GuiTranslationEntity?
    ): TranslationProgressCategory {
        if (translation == null) {
            return TranslationProgressCategory.PENDING
        }
        if (translationHasUsableText(translation)) {
            return TranslationProgressCategory.TRANSLATED
        }
        if (translation.translationState == "failed") {
            return TranslationProgressCategory.FAILED
        }
        return TranslationProgressCategory.PENDING
    }

    /**
     * A non-null sanitizer result means translated. Non-blank text that the sanitizer rejects
     * means failed. Null or blank text is pending when keepPendingOnMissing is true, otherwise
     * failed.
     */
    private fun classifyAttemptedTranslationProgress(
        englishSourceText: String,
        translatedText: String?,
        keepPendingOnMissing: Boolean,
    ): TranslationProgressCategory = when {
        TemplatePlaceholderSupport.sanitizeMachineTranslation(
            englishSourceText,
            translatedText,
        ) != null -> TranslationProgressCategory.TRANSLATED
        translatedText.isNullOrBlank().not() -> TranslationProgressCategory.FAILED
        keepPendingOnMissing -> TranslationProgressCategory.PENDING
        else -> TranslationProgressCategory.FAILED
    }

    /**
     * Returns elements with no row for the language or with a row lacking usable text. Results are
     * sorted by key so callers get a stable order.
     */
    private suspend fun getUntranslatedTranslationElements(
        normalizedCode: String
    ): List<PendingTranslationElement>
    {
        val elements = guiElementDao.getAll()
        val translationsByKey = guiTranslationDao.getAll()
            .asSequence()
            .filter { translation -> translation.languageCode == normalizedCode }
            .associateBy { translation -> translation.elementKey }

        return elements
            .asSequence()
            .filter { element ->
                val translation = translationsByKey[element.key]
                translation == null || !translationHasUsableText(translation)
            }
            .map { element ->
                PendingTranslationElement(
                    key = element.key,
                    contextDescription = element.contextDescription,
                    englishText = element.englishText,
                    androidResourceId = element.androidResourceId
                )
            }
            .sortedBy { element -> element.key }
            .toList()
    }

    /**
     * The DAO receives the "manual" source and "pending" state strings along with the current time
     * as the update stamp.
     */
    private suspend fun resetMachineTranslationsForLanguageRefresh(normalizedCode: String) {
        guiTranslationDao.clearMachineTranslationsForLanguageRefresh(
            languageCode = normalizedCode,
            manualSource = "manual",
            pendingState = "pending",
            updatedAtEpochMillis = System.currentTimeMillis(),
        )
    }

    /**
     * Does nothing when there are no languages or no elements. Base languages get no rows, and
     * existing rows are never rewritten. Example: 2 non-base languages with 3 elements and 4
     * existing rows insert 2 new "seed" rows, all sharing one timestamp.
     */
    private suspend fun ensureTranslationMatrix()
    {
        val languages = guiLangDao.getAll()
        val elements = guiElementDao.getAll()
        if (languages.isEmpty() || elements.isEmpty()) return

        // Keys combine element key and language code, so the lookup matches the element and
        // language pairs checked below.
        val existing = guiTranslationDao.getAll().associateBy { translation ->
            translationIndexKey(translation.elementKey, translation.languageCode)
        }

        val now = System.currentTimeMillis()
        val missing = languages
            .asSequence()
            .filterNot { language -> language.isBase }
            .flatMap { language ->
                elements.asSequence().mapNotNull { element ->
                    val key = translationIndexKey(element.key, language.tag)
                    if (existing.containsKey(key)) {
                        null
                    } else {
                        GuiTranslationEntity(
                            elementKey = element.key,
                            languageCode = language.tag,
                            translatedText = null,
                            source = "seed",
                            translationState = "pending",
                            updatedAtEpochMillis = now
                        )
                    }
                }
            }
            .toList()
        if (missing.isNotEmpty()) guiTranslationDao.upsertAll(missing)
    }

    /**
     * An existing element is returned as stored, with none of the given values applied.
     */
    private suspend fun ensureGuiElementExists(
        key: String,
        contextDescription: String,
        englishText: String,
        androidResourceId: String,
        sourceType: String
    ): GuiElementEntity
    {
        val existing = guiElementDao.getByKey(key)
        if (existing != null) return existing

        // Any case of "manual" becomes "manual", and every other value becomes "seed". Example:
        // "MANUAL" gives "manual", while "auto" gives "seed".
        val safeSource = if (sourceType.equals("manual", true))
        {
            "manual"
        }
        else
        {
            "seed"
        }
        // A blank description is replaced by a default before terminal punctuation is ensured.
        val safeDescription = ensureTerminalPunctuation(contextDescription.ifBlank { "GUI text element" })
        val safeResourceId = normalizeAndroidResourceId(androidResourceId)
        // Blank English text falls back to the key, so the element never has empty source text.
        val safeEnglish = englishText.ifBlank { key }

        val entity = GuiElementEntity(
            key = key,
            contextDescription = safeDescription,
            androidResourceId = safeResourceId,
            androidResourceKind = null,
            englishText = safeEnglish,
            source = safeSource
        )
        guiElementDao.upsert(entity)
        return entity
    }
}
