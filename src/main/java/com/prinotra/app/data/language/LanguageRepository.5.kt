/*
 * Stores machine translations of GUI text per language and resolves the text to show for a key,
 * falling back to the element's English text. Writes go through upsertMachineTranslations. It
 * makes sure each key has a GUI element, sanitizes each candidate against that element's English
 * source, and upserts one translation row per key, marked ready or failed. Reads go through
 * resolveGuiText. It finds the element by key or legacy alias, then the translation by element
 * key, requested key or alias, and returns a translation only if its placeholder tokens match the
 * English text. Both paths do their DAO work inside ioBlocking.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiTranslationDao
import com.prinotra.app.data.language.storage.GuiTranslationEntity
import com.prinotra.shared.localization.AppGuiCatalog
import com.prinotra.shared.translation.TemplatePlaceholderSupport

class LanguageRepository(
    private val guiLangDao: GuiLangDao,
    private val guiElementDao: GuiElementDao,
    private val guiTranslationDao: GuiTranslationDao
) {
    /**
     * Returns only the rejected candidates. A blank code, the base language or an empty map
     * returns an empty list before any storage access. A language that guiLangDao does not know
     * also returns an empty list and writes nothing.
     */
    fun upsertMachineTranslations(
        languageCode: String,
        translationsByKey: Map<String, String?>,
        contextByKey: Map<String, String>,
        sourceTypeByKey: Map<String, String>
    ): List<RejectedMachineTranslation> {
        val normalizedLanguageCode = normalizeLanguageCode(languageCode)
        if (normalizedLanguageCode.isBlank() || normalizedLanguageCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) {
            return emptyList()
        }
        if (translationsByKey.isEmpty()) {
            return emptyList()
        }

        return ioBlocking {
            if (!guiLangDao.exists(normalizedLanguageCode)) {
                return@ioBlocking emptyList()
            }

            val updatedAtEpochMillis = System.currentTimeMillis()
            val translations = mutableListOf<GuiTranslationEntity>()
            val rejectedTranslations = mutableListOf<RejectedMachineTranslation>()
            // Keys are normalized so the lookup with the normalized key below matches. If two raw
            // keys normalize to the same key, the later entry wins.
            val normalizedSourceTypeByKey = sourceTypeByKey
                .mapKeys { (key, _) -> normalizeGuiKey(key) }
                .mapValues { (_, value) -> normalizeTranslationSourceType(value) }
            translationsByKey.forEach { (rawKey, translatedText) ->
                val key = normalizeGuiKey(rawKey)
                if (key.isBlank()) {
                    return@forEach
                }

                // A key with no source type is stored as "seed".
                val sourceType = normalizedSourceTypeByKey[key] ?: "seed"
                // contextByKey is not normalized, so the raw key is tried before the normalized
                // key.
                val context = contextByKey[rawKey]
                    ?: contextByKey[key]
                    ?: "Machine-translated GUI key"
                // The returned element supplies the English source and resource id used for
                // sanitizing and for rejection reports.
                val element = ensureGuiElementExists(
                    key,
                    context,
                    key,
                    origin = "manual"
                )
                // A null, empty or whitespace-only candidate becomes null, so it is never reported
                // as rejected.
                val requestedTranslation = translatedText?.trim()?.takeIf { it.isNotEmpty() }
                val acceptedTranslation = TemplatePlaceholderSupport.sanitizeMachineTranslation(
                    source = element.englishText,
                    candidate = requestedTranslation
                )
                // A non-empty translation whose placeholders do not survive sanitizing is reported back.
                if (acceptedTranslation == null && requestedTranslation != null) {
                    rejectedTranslations += RejectedMachineTranslation(
                        normalizedLanguageCode,
                        key,
                        context,
                        element.englishText,
                        element.androidResourceId
                    )
                }
                // Every non-blank key yields a row. A null accepted text is stored with status
                // "failed" instead of being skipped.
                translations += GuiTranslationEntity(
                    guiKey = key,
                    languageCode = normalizedLanguageCode,
                    text = acceptedTranslation,
                    sourceType = sourceType,
                    status = if (acceptedTranslation == null) "failed" else "ready",
                    updatedAtEpochMillis = updatedAtEpochMillis
                )
            }

            // The list is empty only when every key was blank.
            if (translations.isNotEmpty()) {
                guiTranslationDao.upsertAll(translations)
            }
            // Runs after the upsert, even when no row was written.
            ensureTranslationMatrix()
            rejectedTranslations
        }
    }

    /**
     * Returns "" for a blank key or an unknown element. The base language gets the English text
     * without any translation lookup.
     */
    fun resolveGuiText(key: String, languageCode: String): String {
        val normalizedKey = normalizeGuiKey(key)
        val normalizedLanguageCode = normalizeLanguageCode(languageCode)
        if (normalizedKey.isBlank()) {
            return ""
        }

        return ioBlocking {
            val element = resolveGuiElement(normalizedKey) ?: return@ioBlocking ""
            if (normalizedLanguageCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) {
                return@ioBlocking element.englishText
            }

            // element.key can differ from normalizedKey when the element was found through its
            // legacy alias.
            val translated = resolveGuiTranslation(element.key, normalizedKey, normalizedLanguageCode)
                ?.text
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            // A stored translation whose placeholder tokens do not match the English text is
            // ignored, and the English text is shown instead.
            if (
                translated != null &&
                TemplatePlaceholderSupport.hasMatchingPlaceholderTokens(
                    source = element.englishText,
                    translation = translated
                )
            ) {
                translated
            } else {
                element.englishText
            }
        }
    }

    /**
     * Tries the key itself first, then its legacy alias. Returns null when neither exists or no
     * alias is defined.
     */
    private suspend fun resolveGuiElement(key: String): GuiElementEntity? {
        guiElementDao.getByKey(key)?.let { return it }
        val legacyKey = AppGuiCatalog.legacyGuiKeyAlias(key) ?: return null
        return guiElementDao.getByKey(legacyKey)
    }

    // Looks up the element's key first, then the requested key, then the legacy alias of the requested key.
    private suspend fun resolveGuiTranslation(
        elementKey: String,
        requestedKey: String,
        languageCode: String
    ): GuiTranslationEntity? {
        guiTranslationDao.getByKeyAndLanguage(elementKey, languageCode)?.let { return it }
        // Skips a repeat of the same query when the requested key is the element's key.
        if (requestedKey != elementKey) {
            guiTranslationDao.getByKeyAndLanguage(requestedKey, languageCode)?.let { return it }
        }
        val legacyKey = AppGuiCatalog.legacyGuiKeyAlias(requestedKey) ?: return null
        return guiTranslationDao.getByKeyAndLanguage(legacyKey, languageCode)
    }
}
