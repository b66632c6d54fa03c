/*
 * Keeps GUI text elements and their per-language translations in step through three DAOs. Each
 * public method first passes keys and language codes through normalizeGuiKey and
 * normalizeLanguageCode, and returns early when either is blank; the DAO work then runs inside
 * ioBlocking. A manual pack entry ensures the GUI element exists, using the key as its English
 * text, before it writes the translation row. Removing an entry keeps the row but clears it back
 * to pending.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiTranslationDao
import com.prinotra.app.data.language.storage.GuiTranslationEntity
import com.prinotra.shared.translation.TemplatePlaceholderSupport

class LanguageRepository(
    private val guiElementDao: GuiElementDao,
    private val guiLangDao: GuiLangDao,
    private val guiTranslationDao: GuiTranslationDao
) {

    fun upsertManualPackEntry(languageCode: String, key: String, text: String) {
        val code = normalizeLanguageCode(languageCode)
        val normalizedKey = normalizeGuiKey(key)
        val translatedText = text.trim()
        // Text is trimmed before this check, so whitespace-only input writes nothing and raises no
        // error.
        if (code.isBlank() || normalizedKey.isBlank() || translatedText.isBlank()) return

        ioBlocking {
            // Only language codes already known to guiLangDao take entries; an unknown code is
            // skipped silently.
            if (!guiLangDao.exists(code)) return@ioBlocking
            // The element row is ensured before the translation upsert, and the normalized key
            // doubles as its English text.
            ensureGuiElementExists(
                key = normalizedKey,
                contextDescription = "Manually added GUI key from language pack editor",
                englishText = normalizedKey,
                sourceType = "manual"
            )
            guiTranslationDao.upsert(
                GuiTranslationEntity(
                    elementKey = normalizedKey,
                    languageCode = code,
                    translatedText = translatedText,
                    sourceType = "manual",
                    translationStatus = "ready",
                    updatedAt = System.currentTimeMillis()
                )
            )
            // ensureTranslationMatrix runs after the upsert, inside the same ioBlocking block.
            ensureTranslationMatrix()
        }
    }

    fun hasMatchingPlaceholdersForKey(key: String, translatedText: String): Boolean {
        val normalizedKey = normalizeGuiKey(key)
        val translated = translatedText.trim()
        if (normalizedKey.isBlank() || translated.isBlank()) return false
        return ioBlocking {
            val element = guiElementDao.getByKey(normalizedKey)
            // A key with no element row is compared against itself as the English source text.
            val source = element?.englishText ?: normalizedKey
            TemplatePlaceholderSupport.hasMatchingPlaceholderTokens(source, translated)
        }
    }

    fun upsertGuiElementContext(
        key: String,
        contextDescription: String,
        androidResourceId: String?,
        contextSourceType: String
    ) {
        val normalizedKey = normalizeGuiKey(key)
        if (normalizedKey.isBlank()) return
        // Blank or whitespace-only context becomes "GUI text element", and
        // ensureTerminalPunctuation is then applied to whichever text is kept.
        val safeContext = contextDescription.trim().ifBlank { "GUI text element" }.ensureTerminalPunctuation()
        val safeResourceId = normalizeAndroidResourceId(androidResourceId)
        ioBlocking {
            val existing = guiElementDao.getByKey(normalizedKey)
            if (existing == null) {
                // A missing element is created with the key as its English text, as in
                // upsertManualPackEntry.
                ensureGuiElementExists(normalizedKey, safeContext, normalizedKey, safeResourceId, contextSourceType)
                return@ioBlocking
            }
            // copy keeps the existing English text and any other fields; only the context,
            // resource id and context source change.
            guiElementDao.upsert(
                existing.copy(
                    contextDescription = safeContext,
                    androidResourceId = safeResourceId,
                    contextSourceType = contextSourceType
                )
            )
        }
    }

    fun removeManualPackEntry(languageCode: String, key: String) {
        val code = normalizeLanguageCode(languageCode)
        val normalizedKey = normalizeGuiKey(key)
        if (code.isBlank() || normalizedKey.isBlank()) return
        ioBlocking {
            // A key with no translation row in this language is left alone, and no row is created.
            val translation = guiTranslationDao.getByKeyAndLanguage(normalizedKey, code) ?: return@ioBlocking
            // The row is kept; its text is cleared and it goes back to pending.
            guiTranslationDao.upsert(
                translation.copy(
                    translatedText = null,
                    sourceType = "manual",
                    translationStatus = "pending",
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

}
