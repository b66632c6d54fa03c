/*
 * Stores the app's GUI languages, GUI elements and per-language translations through three DAOs,
 * and moves data once from an older preferences format into them. The import reads two JSON
 * strings from a private SharedPreferences file with Gson. It normalizes each language code and
 * GUI key, then upserts languages, elements and translations. Only after that does it set a flag
 * and delete the old keys. The companion lazily builds the seed element list from AppGuiCatalog,
 * and the helpers make stored codes, keys and resource ids take one form.
 */
package com.prinotra.app.data.language

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiLangEntity
import com.prinotra.app.data.language.storage.GuiTranslationDao
import com.prinotra.app.data.language.storage.GuiTranslationEntity
import com.prinotra.shared.localization.AppGuiCatalog
import com.prinotra.shared.localization.normalizeCatalogLanguageTag
import java.util.Locale
import kotlinx.coroutines.runBlocking

class LanguageRepository(
    context: Context,
    private val guiLangDao: GuiLangDao,
    private val guiElementDao: GuiElementDao,
    private val guiTranslationDao: GuiTranslationDao,
    private val burgerTranslator: BurgerAppApiTranslator,
    private val openAiTranslator: OpenAiAppApiTranslator
) {
    private data class LegacyStoredLanguage(
        val code: String,
        val displayName: String
    )

    private val prefs: SharedPreferences = context.getSharedPreferences("language_hub_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    // One-time migration of languages and manual packs kept in preferences into the database.
    private suspend fun importLegacyPreferencesIfNeeded() {
        /**
         * The flag is written last, so an exception in any upsert leaves it false and the whole
         * import runs again on the next call.
         */
        if (prefs.getBoolean("language_db_imported_v1", false)) {
            return
        }
        val now = System.currentTimeMillis()

        for (legacy in loadLegacyStoredLanguages()) {
            val code = normalizeLanguageCode(legacy.code)
            // A blank display name falls back to the uppercased code, so "de" with "" is stored as
            // "DE".
            val displayName = legacy.displayName.trim().ifBlank { code.uppercase(Locale.ROOT) }
            // The base language is never stored from the installed list, whether it is written as
            // "en" or "EN".
            if (code.isBlank() || code.equals(BASE_LANGUAGE.code, ignoreCase = true)) {
                continue
            }
            guiLangDao.upsert(
                GuiLangEntity(code, displayName, resolveNativeName(code, displayName), false, now)
            )
        }

        for ((rawCode, entries) in loadLegacyManualPacks()) {
            val code = normalizeLanguageCode(rawCode)
            if (code.isBlank()) {
                continue
            }
            // The first loop has already run, so a language listed there keeps its real display
            // name here. Only unseen codes get the uppercased code as their name, and they are
            // flagged true only when they match the base code.
            if (!guiLangDao.exists(code)) {
                guiLangDao.upsert(
                    GuiLangEntity(
                        code,
                        code.uppercase(Locale.ROOT),
                        resolveNativeName(code, code.uppercase(Locale.ROOT)),
                        code.equals(BASE_LANGUAGE.code, ignoreCase = true),
                        now
                    )
                )
            }
            for ((rawKey, value) in entries) {
                val guiKey = normalizeGuiKey(rawKey)
                if (guiKey.isBlank()) {
                    continue
                }
                // The legacy pack holds no English source, so the key itself stands in as the
                // element's English text.
                ensureGuiElementExists(
                    key = guiKey,
                    contextDescription = "Imported from legacy manual language pack",
                    englishText = guiKey,
                    androidResourceId = null,
                    sourceType = "manual"
                )
                // A blank or whitespace-only value is stored with null text and status "failed";
                // any other value is trimmed and marked "ready".
                val text = value.trim().takeIf { it.isNotEmpty() }
                guiTranslationDao.upsert(
                    GuiTranslationEntity(guiKey, code, text, "manual", if (text == null) "failed" else "ready", now)
                )
            }
        }

        /**
         * The apply call updates the in-memory preferences at once and writes them to disk in the
         * background.
         */
        prefs.edit()
            .putBoolean("language_db_imported_v1", true)
            .remove("installed_languages")
            .remove("manual_language_packs")
            .apply()
    }

    private fun loadLegacyStoredLanguages(): List<LegacyStoredLanguage> {
        val raw = prefs.getString("installed_languages", null) ?: return emptyList()
        // The TypeToken keeps the generic element type, so Gson builds LegacyStoredLanguage
        // objects rather than plain maps. A null result from fromJson becomes an empty list.
        val type = object : TypeToken<MutableList<LegacyStoredLanguage>>() {}.type
        return gson.fromJson(raw, type) ?: emptyList()
    }

    private fun loadLegacyManualPacks(): MutableMap<String, MutableMap<String, String>> {
        val raw = prefs.getString("manual_language_packs", null) ?: return mutableMapOf()
        val type = object : TypeToken<MutableMap<String, MutableMap<String, String>>>() {}.type
        val decoded: Map<String, Map<String, String>> = gson.fromJson(raw, type) ?: emptyMap()
        // If two raw codes normalize to the same code, mapKeys keeps only the later pack.
        return decoded
            .mapKeys { (key, _) -> normalizeLanguageCode(key) }
            .mapValues { (_, value) -> value.toMutableMap() }
            .toMutableMap()
    }

    private fun normalizeLanguageCode(languageCode: String): String {
        val trimmed = languageCode.trim()
        // The catalog normalizer is tried first. When it returns blank, underscores become hyphens
        // and the code is lowercased, so " pt_BR" becomes "pt-br".
        return normalizeCatalogLanguageTag(trimmed).ifBlank { trimmed.replace('_', '-').lowercase(Locale.ROOT) }
    }

    private fun normalizeGuiKey(key: String): String {
        return AppGuiCatalog.canonicalGuiKey(key)
    }

    private fun normalizeAndroidResourceId(androidResourceId: String?): String? {
        return androidResourceId
            ?.trim()
            ?.removePrefix("@android:string/")
            ?.removePrefix("android:string/")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Every value except "manual", in any case and with any surrounding spaces, becomes "seed".
     */
    private fun normalizeTranslationSourceType(sourceType: String): String {
        return when (sourceType.trim().lowercase(Locale.ROOT)) {
            "manual" -> "manual"
            else -> "seed"
        }
    }

    /**
     * The language's name is written in that same language, so "de" gives "Deutsch". A blank
     * result falls back to the given display name.
     */
    private fun resolveNativeName(languageCode: String, fallbackDisplayName: String): String {
        return Locale.forLanguageTag(languageCode)
            .getDisplayName(Locale.forLanguageTag(languageCode))
            .trim()
            .ifBlank { fallbackDisplayName }
    }

    /**
     * For example, key "settings" and code "de" give "settings||de".
     */
    private fun translationIndexKey(guiKey: String, languageCode: String): String {
        return "$guiKey||$languageCode"
    }

    /**
     * runBlocking holds the calling thread until the suspend block finishes.
     */
    private fun <T> ioBlocking(block: suspend () -> T): T {
        return runBlocking { block() }
    }

    private enum class TranslationProgressCategory {
        TRANSLATED,
        FAILED,
        PENDING
    }

    companion object {
        val BASE_LANGUAGE: InstalledLanguage = InstalledLanguage(code = "en", displayName = "English")

        /**
         * The list is built on first access only. Every entry is marked "seed", and its context
         * text is passed through ensureTerminalPunctuation.
         */
        internal val DEFAULT_GUI_ELEMENTS: List<GuiElementEntity> by lazy {
            AppGuiCatalog.entries.map { entry ->
                GuiElementEntity(
                    key = entry.key,
                    contextDescription = ensureTerminalPunctuation(entry.contextDescription),
                    englishText = entry.englishText,
                    androidResourceId = entry.androidResourceId,
                    sourceType = "seed"
                )
            }
        }

        private val PLACEHOLDER_TEMPLATE_KEYS: List<String> by lazy {
            AppGuiCatalog.placeholderTemplateKeys
        }

        private val DOMAIN_TERM_GUI_KEYS: List<String> by lazy {
            AppGuiCatalog.domainTermGuiKeys
        }

        /**
         * For example, "Opens the menu" becomes "Opens the menu.", text already ending in ".", "!"
         * or "?" stays as it is, and blank input returns "".
         */
        private fun ensureTerminalPunctuation(contextDescription: String): String {
            val trimmed = contextDescription.trim()
            if (trimmed.isEmpty()) {
                return trimmed
            }
            return if (trimmed.endsWith(".") || trimmed.endsWith("!") || trimmed.endsWith("?")) {
                trimmed
            } else {
                "$trimmed."
            }
        }
    }

}
