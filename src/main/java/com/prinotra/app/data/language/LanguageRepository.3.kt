/*
 * Records the outcome of machine translation batches for GUI strings and reports provisional
 * progress counts for a language. applyMachineTranslationAttempt normalizes the language code and
 * keys, then decides the text, source type and status for each attempted key. It collects the
 * rows, writes them in one upsertAll call, calls ensureTranslationMatrix, and returns the rejected
 * translations. getProvisionalTranslationProgressCounts passes the batch's keys on to
 * countTranslationProgress. Both methods return at once when the normalized code is blank, and
 * they do their storage work inside ioBlocking.
 */
package com.prinotra.app.data.language

import android.util.Log
import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiTranslationDao
import com.prinotra.app.data.language.storage.GuiTranslationEntity
import com.prinotra.shared.translation.TemplatePlaceholderSupport

/**
 * The element DAO supplies English text and context metadata, the language DAO decides whether a
 * code may be written, and the translation DAO holds one row per key and language.
 */
class LanguageRepository(
    private val guiElementDao: GuiElementDao,
    private val guiLangDao: GuiLangDao,
    private val guiTranslationDao: GuiTranslationDao
) {
    companion object {

        /**
         * Its code "en" is compared ignoring case in applyMachineTranslationAttempt, so no
         * translation rows are ever written for the built-in language.
         */
        private val BASE_LANGUAGE = InstalledLanguage(
            code = "en",
            name = "English",
            description = "Built-in"
        )
        private const val TAG = "LanguageRepository"
    }

    fun getProvisionalTranslationProgressCounts(
        languageCode: String,
        batchElements: List<PendingTranslationElement>,
        processedCount: Int,
        batchTranslationsByKey: Map<String, String>,
        keepPendingOnMissing: Boolean
    ): TranslationProgressCounts {
        val normalizedLanguageCode = normalizeLanguageCode(languageCode)
        if (normalizedLanguageCode.isBlank()) {
            // A blank code yields all-zero counts without reaching storage.
            return TranslationProgressCounts(0, 0, 0, 0)
        }
        return ioBlocking {
            countTranslationProgress(
                languageCode = normalizedLanguageCode,
                keys = batchElements.map { it.key },
                processedCount = processedCount,
                batchTranslationsByKey = batchTranslationsByKey,
                keepPendingOnMissing = keepPendingOnMissing
            )
        }
    }

    fun applyMachineTranslationAttempt(
        languageCode: String,
        attemptedKeys: List<String>,
        translatedTextsByKey: Map<String, String?>,
        translatedSourceTypeByKey: Map<String, String> = emptyMap(),
        keepPendingOnMissing: Boolean
    ): List<RejectedMachineTranslation> {
        val normalizedLanguageCode = normalizeLanguageCode(languageCode)
        if (normalizedLanguageCode.isBlank()) {
            return emptyList()
        }
        // The base language has nothing to translate, so an attempt for it returns an empty list
        // and writes nothing.
        if (normalizedLanguageCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) {
            return emptyList()
        }
        // Blank keys are dropped and duplicates removed after normalizing, so each key gets
        // exactly one row decision and one upsert.
        val normalizedAttemptedKeys = attemptedKeys
            .map(::normalizeGuiKey)
            .filter { it.isNotBlank() }
            .distinct()
        if (normalizedAttemptedKeys.isEmpty()) {
            return emptyList()
        }

        return ioBlocking {
            // For an unknown language nothing is written, no rejections are reported, and
            // ensureTranslationMatrix is skipped.
            if (!guiLangDao.exists(normalizedLanguageCode)) {
                return@ioBlocking emptyList()
            }

            val elements = guiElementDao.getAll()
            val elementsByKey = elements.associateBy { it.key }
            val englishTextByKey = elements.associate { it.key to it.englishText }
            // Both input maps are re-keyed with the same normalization as the attempted keys so
            // lookups match; if two raw keys normalize alike, the later entry wins. Values are
            // trimmed, and empty results become null, so whitespace-only output counts as missing
            // rather than rejected.
            val translatedTextByKey = translatedTextsByKey
                .mapKeys { normalizeGuiKey(it.key) }
                .mapValues { it.value?.trim()?.takeIf(String::isNotEmpty) }
            val translatedSourceTypeByKey = translatedSourceTypeByKey
                .mapKeys { normalizeGuiKey(it.key) }
                .mapValues { normalizeTranslationSourceType(it.value) }
            val now = System.currentTimeMillis()
            val upserts = mutableListOf<GuiTranslationEntity>()
            val rejectedTranslations = mutableListOf<RejectedMachineTranslation>()

            normalizedAttemptedKeys.forEach { key ->
                val existingTranslation = guiTranslationDao.getByKeyAndLanguage(key, normalizedLanguageCode)
                // Non-blank manual translations are never overwritten by machine output.
                if (existingTranslation?.sourceType == "manual" && !existingTranslation.text.isNullOrBlank()) {
                    return@forEach
                }

                val rawTranslatedText = translatedTextByKey[key]
                // With no element row, the key itself stands in as the English text for sanitizing
                // and for the rejection record.
                val englishText = englishTextByKey[key] ?: key
                val translatedText = TemplatePlaceholderSupport.sanitizeMachineTranslation(
                    englishText = englishText,
                    translatedText = rawTranslatedText
                )
                // A rejection means the sanitizer discarded text that was actually supplied. The
                // row is still upserted with null text, and its status resolves to "failed"
                // because the raw text was non-null.
                if (translatedText == null && rawTranslatedText != null) {
                    Log.w(
                        TAG,
                        "Rejected machine translation " +
                            "lang=$normalizedLanguageCode " +
                            "key=$key " +
                            "placeholders=${
                                TemplatePlaceholderSupport.describePlaceholderRejection(
                                    englishText = englishText,
                                    translatedText = rawTranslatedText
                                )
                            } " +
                            "rejectedText=${rawTranslatedText.take(240)}"
                    )
                    rejectedTranslations += RejectedMachineTranslation(
                        languageCode = normalizedLanguageCode,
                        key = key,
                        description = elementsByKey[key]?.contextDescription.orEmpty(),
                        defaultText = englishText,
                        androidResourceId = elementsByKey[key]?.androidResourceId
                    )
                }
                // The priority is the source type given for this key, then the stored one
                // normalized, then "seed".
                val sourceType = translatedSourceTypeByKey[key]
                    ?: existingTranslation?.sourceType?.let(::normalizeTranslationSourceType)
                    ?: "seed"
                // Status examples: accepted text gives "ready"; no text with keepPendingOnMissing
                // gives "pending"; no text without it, or rejected text, gives "failed". copy
                // keeps the existing row's other fields.
                upserts += if (existingTranslation == null) {
                    GuiTranslationEntity(
                        key = key,
                        languageCode = normalizedLanguageCode,
                        text = translatedText,
                        sourceType = sourceType,
                        status = when {
                            translatedText != null -> "ready"
                            rawTranslatedText == null && keepPendingOnMissing -> "pending"
                            else -> "failed"
                        },
                        updatedAt = now
                    )
                } else {
                    existingTranslation.copy(
                        text = translatedText,
                        sourceType = sourceType,
                        status = when {
                            translatedText != null -> "ready"
                            rawTranslatedText == null && keepPendingOnMissing -> "pending"
                            else -> "failed"
                        },
                        updatedAt = now
                    )
                }
            }

            // Empty batches, for example when every key had a manual translation, skip the write.
            if (upserts.isNotEmpty()) {
                guiTranslationDao.upsertAll(upserts)
            }
            // This runs on every path past the language check, even when nothing was upserted.
            ensureTranslationMatrix()
            rejectedTranslations
        }
    }

}
