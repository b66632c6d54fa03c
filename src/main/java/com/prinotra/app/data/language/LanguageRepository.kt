/*
 * Keeps the app's GUI dictionary in a Room database as three linked tables: installed languages,
 * GUI elements (a key with its English text and translator context) and one translation row per
 * element and language. Building a repository runs a startup bootstrap that installs English as
 * the base language, imports and migrates legacy data, syncs elements with the built-in seed list
 * and queues affected machine translations for redoing. After any write that can add a language or
 * element, ensureTranslationMatrix makes sure each non-base language has a row for every element,
 * adding empty pending rows where needed. Machine output passes through TemplatePlaceholderSupport
 * before it is stored, and non-blank manual rows are protected from it. Lookups fall back to
 * English when a translation is missing or its placeholders do not match.
 */
package com.prinotra.app.data.language

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.app.data.language.storage.GuiLangEntity
import com.prinotra.app.data.language.storage.GuiTranslationEntity
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.shared.localization.AppGuiCatalog
import com.prinotra.shared.localization.normalizeCatalogLanguageTag
import com.prinotra.shared.translation.TemplatePlaceholderSupport
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * Every public method runs its database work through ioBlocking, so callers get plain synchronous
 * results and the calling thread is blocked until the work ends.
 */
class LanguageRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The DAOs all come from this one database instance, which is what lets
     * ensureTranslationMatrix read and write them inside a single transaction.
     */
    private val database = NotiCleanDatabase.getInstance(appContext)
    private val guiElementDao = database.guiElementDao()
    private val guiLangDao = database.guiLangDao()
    private val guiTranslationDao = database.guiTranslationDao()

    /**
     * Holds the one-shot migration flags and the legacy JSON that importLegacyPreferencesIfNeeded
     * reads and then removes.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Gson target for one entry of the legacy "installed_languages" JSON array; Gson matches JSON
     * fields to these property names.
     */
    internal data class LegacyStoredLanguage(
        val code: String,
        val displayName: String
    )

    init {
        // Runs the whole bootstrap synchronously on each construction; the one-time steps are
        // guarded by preference flags and the rest are upserts, so running it again on the next
        // instance is expected.
        ioBlocking { bootstrapLanguageStorage() }
    }

    /**
     * Returns every language row, including the base English row with isBase set.
     */
    fun getInstalledLanguages(): List<InstalledLanguage> {
        return ioBlocking { guiLangDao.getAll() }.map { entity ->
            InstalledLanguage(
                code = entity.tag,
                displayName = entity.displayName,
                isBase = entity.isBase
            )
        }
    }

    fun addLanguage(language: AvailableLanguage) {
        val code = normalizeLanguageCode(language.code)
        // A blank display name falls back to the upper-cased code, e.g. code "pt-br" with name "
        // " is stored as "PT-BR".
        val displayName = language.displayName.trim().ifBlank { code.uppercase(Locale.ROOT) }
        // The English row is owned by ensureEnglishLanguageInstalled and must stay the base, so
        // adding it is a no-op.
        if (code.equals(BASE_LANGUAGE.code, ignoreCase = true)) return

        ioBlocking {
            // A language that is already installed keeps its stored row; its display name is not
            // updated.
            if (!guiLangDao.exists(code)) {
                guiLangDao.upsert(
                    GuiLangEntity(
                        tag = code,
                        displayName = displayName,
                        nativeName = resolveNativeName(code, displayName),
                        isBase = false,
                        installedAt = System.currentTimeMillis(),
                        sourceDictionaryVersion = CURRENT_SOURCE_DICTIONARY_VERSION
                    )
                )
            }

            // Runs even when the language already existed, so an added or re-added language always
            // has a pending row for each element.
            ensureTranslationMatrix()
        }
    }

    /**
     * Only the language row is deleted here; this method issues no delete for the language's
     * translation rows itself.
     */
    fun removeLanguage(code: String) {
        val normalizedCode = normalizeLanguageCode(code)
        // The base language cannot be removed.
        if (normalizedCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) return

        ioBlocking {
            guiLangDao.deleteByTag(normalizedCode)
        }
    }

    fun isInstalled(code: String): Boolean {
        val normalizedCode = normalizeLanguageCode(code)
        return ioBlocking { guiLangDao.exists(normalizedCode) }
    }

    /**
     * An unknown code yields its upper-cased form, e.g. "de" returns "DE" when no row exists.
     */
    fun getDisplayName(code: String): String {
        val normalizedCode = normalizeLanguageCode(code)
        return ioBlocking { guiLangDao.getByTag(normalizedCode)?.displayName }
            ?: normalizedCode.uppercase(Locale.ROOT)
    }

    /**
     * No source-type filter is applied, so machine rows that hold text are exported as well as
     * manual ones; a null text becomes "".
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

    /**
     * Builds one entry per GUI element, including elements with no translation row for this
     * language, which show an empty translatedText.
     */
    fun getLanguagePackEditorEntries(languageCode: String): List<LanguagePackEditorEntry> {
        val normalizedCode = normalizeLanguageCode(languageCode)
        // A blank code returns empty without touching the database.
        if (normalizedCode.isBlank()) return emptyList()
        return ioBlocking {
            val elements = guiElementDao.getAll()
            val translations = guiTranslationDao
                .getByLanguage(normalizedCode)
                .associateBy { it.elementKey }
            elements.map { element ->
                val translationText = translations[element.key]?.text?.trim().orEmpty()
                LanguagePackEditorEntry(
                    key = element.key,
                    contextDescription = element.contextDescription,
                    englishText = element.englishText,
                    translatedText = translationText,
                    sourceType = if (
                        translations[element.key]?.sourceType.equals("manual", ignoreCase = true) ||
                        element.sourceType.equals("manual", ignoreCase = true)
                    ) "manual" else "seed",
                    elementSourceType = element.sourceType,
                    androidResourceId = element.androidResourceId,
                    seedAndroidResourceId = element.seedAndroidResourceId,
                    seedContextDescription = element.seedContextDescription
                )
            }
        }
    }

    /**
     * Only elements that have a translation row with null or blank text count as pending, whatever
     * that row's state; elements with no row for the language are left out.
     */
    fun getPendingTranslationElements(languageCode: String): List<PendingTranslationElement> {
        val normalizedCode = normalizeLanguageCode(languageCode)
        if (normalizedCode.isBlank()) return emptyList()
        return ioBlocking {
            // Loads every translation row of every language and filters in memory, so the cost
            // grows with languages × elements.
            val pendingKeys = guiTranslationDao
                .getAll()
                .asSequence()
                .filter { row -> row.languageCode == normalizedCode }
                .filter { row -> row.text.isNullOrBlank() }
                .map { it.elementKey }
                .toSet()
            // Skips loading the elements when nothing is pending.
            if (pendingKeys.isEmpty()) return@ioBlocking emptyList()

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

    /**
     * Fills in missing pending rows for one installed, non-base language; unknown or base codes do
     * nothing.
     */
    fun ensurePendingTranslationsForLanguage(languageCode: String) {
        val normalizedCode = normalizeLanguageCode(languageCode)
        if (normalizedCode.isBlank() || normalizedCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) return

        ioBlocking {
            if (!guiLangDao.exists(normalizedCode)) return@ioBlocking
            ensureTranslationMatrix()
        }
    }

    /**
     * Returns the elements a refresh run should translate. If the language still has untranslated
     * elements they are returned as is, so an interrupted run resumes. Only when every element
     * already has usable text are machine translations reset and the new untranslated set
     * returned.
     */
    fun prepareLanguageRefreshTranslationElements(languageCode: String): List<PendingTranslationElement> {
        val normalizedCode = normalizeLanguageCode(languageCode)
        if (normalizedCode.isBlank() || normalizedCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) {
            return emptyList()
        }

        return ioBlocking {
            if (!guiLangDao.exists(normalizedCode)) return@ioBlocking emptyList()

            // The matrix is filled first so elements with no row count as untranslated.
            ensureTranslationMatrix()
            val initialElements = getUntranslatedTranslationElements(normalizedCode)
            if (initialElements.isNotEmpty()) return@ioBlocking initialElements

            // The DAO receives "manual" and "pending" for this reset; the matrix is then filled
            // again so every element still has a row before the second query.
            resetMachineTranslationsForLanguageRefresh(normalizedCode)
            ensureTranslationMatrix()
            getUntranslatedTranslationElements(normalizedCode)
        }
    }

    /**
     * Counts from stored rows only; a blank code returns all zeros.
     */
    fun getTranslationProgressCounts(languageCode: String): TranslationProgressCounts {
        val normalizedCode = normalizeLanguageCode(languageCode)
        if (normalizedCode.isBlank()) {
            return TranslationProgressCounts(
                totalKeys = 0,
                translatedKeys = 0,
                failedKeys = 0,
                pendingKeys = 0
            )
        }
        return ioBlocking {
            countTranslationProgress(normalizedCode)
        }
    }

    /**
     * Counts progress as if the first processedCount batch elements had already been written with
     * batchTranslationsByKey, without writing anything. Example: batch [a, b, c], processedCount
     * 2, map {a: accepted text}: a counts as translated, b as pending (or failed when
     * keepPendingOnMissing is false), and c uses its stored row.
     */
    fun getProvisionalTranslationProgressCounts(
        languageCode: String,
        batchElements: List<PendingTranslationElement>,
        processedCount: Int,
        batchTranslationsByKey: Map<String, String>,
        keepPendingOnMissing: Boolean
    ): TranslationProgressCounts {
        val normalizedLanguageCode = normalizeLanguageCode(languageCode)
        if (normalizedLanguageCode.isBlank()) {
            return TranslationProgressCounts(0, 0, 0, 0)
        }
        return ioBlocking {
            countTranslationProgress(
                normalizedCode = normalizedLanguageCode,
                batchKeysInOrder = batchElements.map { it.key },
                processedBatchCount = processedCount,
                batchTranslationsByKey = batchTranslationsByKey,
                keepPendingOnMissing = keepPendingOnMissing
            )
        }
    }

    /**
     * Writes the results of one machine translation pass for attemptedKeys and returns the answers
     * rejected for placeholder mismatches. Texts for keys not in attemptedKeys are ignored.
     */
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
        if (normalizedLanguageCode.equals(BASE_LANGUAGE.code, ignoreCase = true)) {
            return emptyList()
        }
        // Keys are made canonical, blanks dropped and duplicates removed, so each element is
        // written at most once per call.
        val normalizedAttemptedKeys = attemptedKeys
            .map(::normalizeGuiKey)
            .filter { it.isNotBlank() }
            .distinct()
        // Returning here also skips ensureTranslationMatrix.
        if (normalizedAttemptedKeys.isEmpty()) {
            return emptyList()
        }

        return ioBlocking {
            if (!guiLangDao.exists(normalizedLanguageCode)) {
                return@ioBlocking emptyList()
            }

            val elements = guiElementDao.getAll()
            val elementsByKey = elements.associateBy { it.key }
            val englishTextByKey = elements.associate { it.key to it.englishText }
            // If two incoming keys map to the same canonical key, the later entry's text wins, as
            // mapKeys keeps the last value.
            val translatedTextByKey = translatedTextsByKey
                .mapKeys { normalizeGuiKey(it.key) }
                .mapValues { it.value?.trim()?.takeIf(String::isNotEmpty) }
            // Any caller value other than "manual" is stored as "seed".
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
                // An unknown element is checked against the key itself as its English source.
                val englishText = englishTextByKey[key] ?: key
                val translatedText = TemplatePlaceholderSupport.sanitizeMachineTranslation(
                    englishSourceText = englishText,
                    translatedText = rawTranslatedText
                )
                // A rejection needs a non-empty answer that the sanitizer refused; a missing
                // answer is never reported here.
                if (translatedText == null && rawTranslatedText != null) {
                    // Logs at most the first 240 characters of the refused text, together with the
                    // sanitizer's description of the placeholder mismatch.
                    Log.w(
                        TAG,
                        "Rejected machine translation " +
                            "lang=$normalizedLanguageCode " +
                            "key=$key " +
                            "placeholders=${
                                TemplatePlaceholderSupport.describePlaceholderRejection(
                                    englishSourceText = englishText,
                                    translatedText = rawTranslatedText
                                )
                            } " +
                            "rejectedText=${rawTranslatedText.take(240)}"
                    )
                    // A key with no element row is reported with empty context and a null resource
                    // id.
                    rejectedTranslations += RejectedMachineTranslation(
                        languageCode = normalizedLanguageCode,
                        key = key,
                        contextDescription = elementsByKey[key]?.contextDescription.orEmpty(),
                        englishText = englishText,
                        androidResourceId = elementsByKey[key]?.androidResourceId
                    )
                }
                // Source type comes from the caller's map first, then the existing row's
                // normalized type, then "seed". A manual row with blank text passes the guard
                // above and keeps "manual" unless the caller overrides it.
                val sourceType = translatedSourceTypeByKey[key]
                    ?: existingTranslation?.sourceType?.let(::normalizeTranslationSourceType)
                    ?: "seed"
                // Copying an existing row keeps its other columns; only text, source, state and
                // timestamp change.
                upserts += if (existingTranslation == null) {
                    GuiTranslationEntity(
                        elementKey = key,
                        languageCode = normalizedLanguageCode,
                        text = translatedText,
                        sourceType = sourceType,
                        translationState = when {
                            // State rules for both branches: accepted text is "ready"; no answer
                            // with keepPendingOnMissing is "pending"; a refused answer, or no
                            // answer without the flag, is "failed". Example: an answer that lost a
                            // "{count}" token becomes failed with null text.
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
                        translationState = when {
                            translatedText != null -> "ready"
                            rawTranslatedText == null && keepPendingOnMissing -> "pending"
                            else -> "failed"
                        },
                        updatedAt = now
                    )
                }
            }

            if (upserts.isNotEmpty()) {
                // All rows are written in one batched upsert after the loop.
                guiTranslationDao.upsertAll(upserts)
            }
            // Runs after the writes so every installed non-base language again has a row for every
            // element.
            ensureTranslationMatrix()
            rejectedTranslations
        }
    }

    /**
     * Stores a user-written translation as manual and ready; a blank language, key or text makes
     * the call a no-op.
     */
    fun upsertManualPackEntry(languageCode: String, key: String, text: String) {
        val code = normalizeLanguageCode(languageCode)
        val normalizedKey = normalizeGuiKey(key)
        val translatedText = text.trim()
        if (code.isBlank() || normalizedKey.isBlank() || translatedText.isBlank()) return

        ioBlocking {
            // The language must already be installed; this method never installs one.
            if (!guiLangDao.exists(code)) return@ioBlocking
            // An unknown key gets a new manual element whose English text is the key itself; an
            // existing element is left unchanged.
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
                    text = translatedText,
                    sourceType = "manual",
                    translationState = "ready",
                    updatedAt = System.currentTimeMillis()
                )
            )
            // A newly created element needs pending rows in every other installed language.
            ensureTranslationMatrix()
        }
    }

    /**
     * Checks a candidate translation against the element's English text, or the key when no
     * element exists; a blank key or text is reported as not matching.
     */
    fun hasMatchingPlaceholdersForKey(key: String, translatedText: String): Boolean {
        val normalizedKey = normalizeGuiKey(key)
        val translated = translatedText.trim()
        if (normalizedKey.isBlank() || translated.isBlank()) return false
        return ioBlocking {
            val element = guiElementDao.getByKey(normalizedKey)
            val source = element?.englishText ?: normalizedKey
            TemplatePlaceholderSupport.hasMatchingPlaceholderTokens(source, translated)
        }
    }

    /**
     * Updates an element's context, resource id and source type while keeping its English text, or
     * creates the element when it is missing.
     */
    fun upsertGuiElementContext(
        key: String,
        contextDescription: String,
        androidResourceId: String?,
        contextSourceType: String
    ) {
        val normalizedKey = normalizeGuiKey(key)
        if (normalizedKey.isBlank()) return
        // Example: "Save button" becomes "Save button."; a blank input becomes "GUI text
        // element.".
        val safeContext = ensureTerminalPunctuation(contextDescription.trim().ifBlank { "GUI text element" })
        // Example: " @android:string/ok " becomes "ok"; blank becomes null.
        val safeResourceId = normalizeAndroidResourceId(androidResourceId)
        ioBlocking {
            val existing = guiElementDao.getByKey(normalizedKey)
            if (existing == null) {
                // The new element uses the key as its English text; ensureGuiElementExists reduces
                // any source type other than "manual" to "seed", while the update path below
                // stores contextSourceType unchanged.
                ensureGuiElementExists(normalizedKey, safeContext, normalizedKey, safeResourceId, contextSourceType)
                return@ioBlocking
            }
            guiElementDao.upsert(
                existing.copy(
                    contextDescription = safeContext,
                    androidResourceId = safeResourceId,
                    sourceType = contextSourceType
                )
            )
        }
    }

    /**
     * A language or key with no stored translation row leaves the database unchanged.
     */
    fun removeManualPackEntry(languageCode: String, key: String) {
        val code = normalizeLanguageCode(languageCode)
        val normalizedKey = normalizeGuiKey(key)
        if (code.isBlank() || normalizedKey.isBlank()) return
        ioBlocking {
            val translation = guiTranslationDao.getByKeyAndLanguage(normalizedKey, code) ?: return@ioBlocking
            // The row is kept; its text is cleared and it goes back to pending.
            guiTranslationDao.upsert(
                translation.copy(
                    text = null,
                    sourceType = "manual",
                    translationState = "pending",
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Writes every non-blank key in translationsByKey and returns the refused answers. Unlike
     * applyMachineTranslationAttempt there is no manual-row check and no pending state: an
     * existing row for the key is replaced, and a missing or refused answer is stored as failed.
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
            val normalizedSourceTypeByKey = sourceTypeByKey
                .mapKeys { (key, _) -> normalizeGuiKey(key) }
                .mapValues { (_, value) -> normalizeTranslationSourceType(value) }
            translationsByKey.forEach { (rawKey, translatedText) ->
                val key = normalizeGuiKey(rawKey)
                if (key.isBlank()) {
                    return@forEach
                }

                val sourceType = normalizedSourceTypeByKey[key] ?: "seed"
                // Context is looked up by the raw key first, then by its canonical form, then the
                // default text.
                val context = contextByKey[rawKey]
                    ?: contextByKey[key]
                    ?: "Machine-translated GUI key"
                // An existing element is returned untouched, so the context and "manual" source
                // here apply only to elements this call creates.
                val element = ensureGuiElementExists(
                    key,
                    context,
                    key,
                    sourceType = "manual"
                )
                // Trimmed, with an empty answer treated as no answer.
                val requestedTranslation = translatedText?.trim()?.takeIf { it.isNotEmpty() }
                val acceptedTranslation = TemplatePlaceholderSupport.sanitizeMachineTranslation(
                    englishSourceText = element.englishText,
                    translatedText = requestedTranslation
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
                // A null accepted text, from no answer or a refused one, is stored as failed.
                translations += GuiTranslationEntity(
                    elementKey = key,
                    languageCode = normalizedLanguageCode,
                    text = acceptedTranslation,
                    sourceType = sourceType,
                    translationState = if (acceptedTranslation == null) "failed" else "ready",
                    updatedAt = updatedAtEpochMillis
                )
            }

            if (translations.isNotEmpty()) {
                guiTranslationDao.upsertAll(translations)
            }
            ensureTranslationMatrix()
            rejectedTranslations
        }
    }

    /**
     * Returns the text to show for a key: "" for a blank or unknown key, English for the base
     * language, otherwise the stored translation when it is non-empty and keeps the English
     * placeholders, else English. The row's translationState is not consulted.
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

            val translated = resolveGuiTranslation(element.key, normalizedKey, normalizedLanguageCode)
                ?.text
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (
                translated != null &&
                TemplatePlaceholderSupport.hasMatchingPlaceholderTokens(
                    sourceText = element.englishText,
                    translatedText = translated
                )
            ) {
                translated
            } else {
                element.englishText
            }
        }
    }

    /**
     * Tries the canonical key, then the catalog's legacy alias for it.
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
        // Skips a second identical query when both keys are the same.
        if (requestedKey != elementKey) {
            guiTranslationDao.getByKeyAndLanguage(requestedKey, languageCode)?.let { return it }
        }
        val legacyKey = AppGuiCatalog.legacyGuiKeyAlias(requestedKey) ?: return null
        return guiTranslationDao.getByKeyAndLanguage(legacyKey, languageCode)
    }

    // Startup bootstrap of the GUI language storage, plus the helpers that invalidate
    // machine translations and migrate legacy GUI key prefixes.
    private suspend fun bootstrapLanguageStorage() {
        // Order matters: English is installed before the legacy import checks which languages
        // exist; prefix migration renames legacy elements before synchronization deletes keys
        // outside the seed list; the matrix is filled before the invalidations mark rows pending;
        // seeded English rows are removed last.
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

    /**
     * Marks seed rows of every non-base language whose dictionary version is not 4 as pending,
     * then stamps version 4 on those languages so this runs once per language. The base row is
     * written with version 4 earlier in bootstrap.
     */
    private suspend fun invalidateMachineTranslationsForDictionaryVersionIfNeeded() {
        // Languages whose source dictionary is older than version 4 need refreshing.
        val languagesToRefresh = guiLangDao.getAll()
            .filter { it.sourceDictionaryVersion != 4 }
        if (languagesToRefresh.isEmpty()) return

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
        guiLangDao.upsertAll(
            languagesToRefresh.map {
                it.copy(sourceDictionaryVersion = 4)
            }
        )
    }

    /**
     * Renames elements stored under legacy key forms to their canonical catalog keys and moves
     * their translations, once per install.
     */
    private suspend fun migrateLegacyGuiKeyPrefixesIfNeeded() {
        if (prefs.getBoolean(KEY_GUI_APP_PREFIX_MIGRATION_APPLIED, false)) return
        val seedsByCanonicalKey = DEFAULT_GUI_ELEMENTS.associateBy(GuiElementEntity::key)
        // With no seeds there is nothing to map to; the flag stays unset so the migration is tried
        // again on the next start.
        if (seedsByCanonicalKey.isEmpty()) {
            Log.w(
                "LanguageRepository",
                "Skipping GUI prefix migration because app-gui-catalog seeds are empty"
            )
            return
        }
        val rows = guiElementDao.getAll().associateBy(GuiElementEntity::key)
        val translationsByKey = guiTranslationDao.getAll().groupBy(GuiTranslationEntity::elementKey)
        rows.forEach { (legacyKey, legacyRow) ->
            if (legacyKey.startsWith("app.") || legacyKey.startsWith("site.")) return@forEach
            val canonicalKey = AppGuiCatalog.canonicalGuiKey(legacyKey)
            // Skips keys the catalog leaves unchanged and canonical keys that have no seed.
            if (canonicalKey == legacyKey || !seedsByCanonicalKey.containsKey(canonicalKey)) return@forEach
            val seed = seedsByCanonicalKey.getValue(canonicalKey)
            // A manual element keeps its own texts under the new key and only fills a blank
            // context from the seed; any other element is replaced by the seed row but keeps its
            // legacy source type.
            val migrated = if (legacyRow.sourceType.equals("manual", ignoreCase = true)) {
                legacyRow.copy(
                    key = canonicalKey,
                    contextDescription = legacyRow.contextDescription.ifBlank { seed.contextDescription },
                    seedAndroidResourceId = seed.androidResourceId,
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
            // Each translation row is copied to the canonical key before the legacy element is
            // deleted, so the translated texts carry over.
            translationsByKey[legacyKey].orEmpty().forEach { translation ->
                guiTranslationDao.upsert(translation.copy(elementKey = canonicalKey))
            }
            guiElementDao.deleteByKey(legacyKey)
        }
        prefs.edit().putBoolean(KEY_GUI_APP_PREFIX_MIGRATION_APPLIED, true).apply()
    }

    /**
     * Makes the element table match DEFAULT_GUI_ELEMENTS: seed keys are written from the seed,
     * manual elements keep their own context, and every other element is deleted.
     */
    private suspend fun synchronizeGuiElementsForInstalledVersion() {
        val existingByKey = guiElementDao.getAll().associateBy { it.key }
        val changedKeys = mutableListOf<String>()
        val elements = DEFAULT_GUI_ELEMENTS.map { sourceElement ->
            val existing = existingByKey[sourceElement.key]
            when {
                // New keys and seeded keys are both written from the seed, with
                // seedAndroidResourceId set from androidResourceId.
                existing == null -> sourceElement.copy(
                    seedAndroidResourceId = sourceElement.androidResourceId,
                    androidResourceId = sourceElement.androidResourceId,
                    sourceType = sourceElement.sourceType
                )
                // A manual element keeps its own context description but takes the seed's resource
                // id, English text and seed context, and stays manual.
                existing.sourceType.equals(SOURCE_MANUAL, ignoreCase = true) -> existing.copy(
                    androidResourceId = sourceElement.androidResourceId,
                    englishText = sourceElement.englishText,
                    sourceType = SOURCE_MANUAL,
                    seedContextDescription = sourceElement.seedContextDescription
                )
                else -> {
                    // A seeded element whose context text changed is recorded so its machine
                    // translations are redone with the new context.
                    if (existing.contextDescription != sourceElement.contextDescription) {
                        changedKeys += sourceElement.key
                    }
                    sourceElement.copy(
                        seedAndroidResourceId = sourceElement.androidResourceId,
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
            // The DAO receives the seed source type, pending state and base language code for the
            // changed keys.
            guiTranslationDao.markMachineTranslationsPendingByKeys(
                elementKeys = changedKeys,
                sourceType = SOURCE_SEED,
                pendingState = STATE_PENDING,
                baseLanguageCode = BASE_LANGUAGE.code,
                updatedAt = System.currentTimeMillis()
            )
        }

        val requiredKeys = elements
            .map { it.key }
            .filter { it.isNotBlank() }
            .distinct()
        // Guards against calling deleteKeysNotIn with an empty list when no seeds exist.
        if (requiredKeys.isEmpty()) return
        // Only seed keys are passed, so elements created at runtime by the manual or machine
        // upsert paths are removed here unless they are also seeds.
        guiElementDao.deleteKeysNotIn(requiredKeys)
    }

    /**
     * One-shot: queues the placeholder template keys' seed translations for redoing, then sets its
     * flag. If the process stops before the flag is saved, the step runs again, which only marks
     * the same rows pending.
     */
    private suspend fun invalidateMachineTranslationsForContextRefinementIfNeeded() {
        if (prefs.getBoolean(KEY_CONTEXT_REFINEMENT_INVALIDATION_APPLIED, false)) return

        guiTranslationDao.markMachineTranslationsPendingByKeys(
            elementKeys = PLACEHOLDER_TEMPLATE_KEYS,
            sourceType = SOURCE_SEED,
            pendingState = STATE_PENDING,
            baseLanguageCode = BASE_LANGUAGE.code,
            updatedAt = System.currentTimeMillis()
        )
        prefs.edit().putBoolean(KEY_CONTEXT_REFINEMENT_INVALIDATION_APPLIED, true).apply()
    }

    private suspend fun invalidateMachineTranslationsForDomainTermContextIfNeeded() {
        if (prefs.getBoolean(KEY_DOMAIN_TERM_CONTEXT_INVALIDATION_APPLIED, false)) return

        // With no domain keys the flag is left unset, so the step is tried again on a later start.
        if (DOMAIN_TERM_GUI_KEYS.isEmpty()) return

        guiTranslationDao.markMachineTranslationsPendingByKeys(
            elementKeys = DOMAIN_TERM_GUI_KEYS,
            sourceType = SOURCE_SEED,
            pendingState = STATE_PENDING,
            baseLanguageCode = BASE_LANGUAGE.code,
            updatedAt = System.currentTimeMillis()
        )
        prefs.edit().putBoolean(KEY_DOMAIN_TERM_CONTEXT_INVALIDATION_APPLIED, true).apply()
    }

    /**
     * One-shot invalidation for the filter-state keys, guarded by its own preference flag in the
     * same way as the other invalidations.
     */
    private suspend fun invalidateMachineTranslationsForFilterStateTranslationFixIfNeeded() {
        if (prefs.getBoolean(KEY_FILTER_STATE_TRANSLATION_FIX_INVALIDATION_APPLIED, false)) return

        guiTranslationDao.markMachineTranslationsPendingByKeys(
            elementKeys = FILTER_STATE_TRANSLATION_FIX_KEYS,
            sourceType = SOURCE_SEED,
            pendingState = STATE_PENDING,
            baseLanguageCode = BASE_LANGUAGE.code,
            updatedAt = System.currentTimeMillis()
        )
        prefs.edit().putBoolean(KEY_FILTER_STATE_TRANSLATION_FIX_INVALIDATION_APPLIED, true).apply()
    }

    /**
     * English is the source language, so seeded English rows are dropped; manual English rows,
     * such as those from the legacy import, remain.
     */
    private suspend fun removeSeededBaseTranslations() {
        guiTranslationDao.deleteByLanguageAndSource(
            languageCode = BASE_LANGUAGE.code,
            sourceType = SOURCE_SEED
        )
    }

    /**
     * Upserts the base row on every start, which resets its installedAt to the current time and
     * its version to 4.
     */
    private suspend fun ensureEnglishLanguageInstalled() {
        val baseLanguage = BASE_LANGUAGE
        guiLangDao.upsert(
            GuiLangEntity(
                tag = baseLanguage.code,
                displayName = baseLanguage.displayName,
                nativeName = baseLanguage.displayName,
                isBase = true,
                installedAt = System.currentTimeMillis(),
                sourceDictionaryVersion = 4
            )
        )
    }

    /**
     * Text that is not blank counts only when the row is ready or manual. Example: a seed row with
     * text but state "pending" is not usable; a manual row with text and state "failed" is.
     */
    internal fun translationHasUsableText(translation: GuiTranslationEntity): Boolean {
        if (translation.text.isNullOrBlank()) return false
        if (translation.translationState == STATE_READY) return true

        // Manual values are user-authored and stay usable even when not marked ready.
        return translation.sourceType == SOURCE_MANUAL
    }

    /**
     * The three buckets every element falls into when progress is counted.
     */
    private enum class TranslationProgressCategory {
        TRANSLATED,
        FAILED,
        PENDING,
    }

    /**
     * Iterates elements rather than translation rows, so totalKeys equals the element count and
     * rows whose element no longer exists are ignored.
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
        val translationsByKey = guiTranslationDao.getAll()
            .asSequence()
            .filter { translation -> translation.languageCode == normalizedCode }
            .associateBy { translation -> translation.elementKey }
        val elementsByKey = elements.associateBy { element -> element.key }
        // Maps each batch key to its position; a duplicated key keeps its last index.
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
                // Keys outside the batch, and batch keys not yet processed (the else branch), use
                // their stored rows.
                batchIndex == null -> classifyStoredTranslationProgress(translationsByKey[element.key])
                batchIndex < processedBatchCount -> {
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
            totalKeys = elements.size,
            translatedKeys = translatedCount,
            failedKeys = failedCount,
            pendingKeys = pendingCount,
        )
    }

    /**
     * A missing row counts as pending, a row with usable text as translated, a "failed" row as
     * failed, and anything else as pending.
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
     * Classifies an answer the same way the write path stores it: accepted text is translated,
     * refused non-blank text is failed, and a missing or blank answer is pending only when
     * keepPendingOnMissing is set.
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
     * Unlike getPendingTranslationElements, this includes elements with no row and rows whose text
     * is present but not usable, and sorts by key rather than by resource id.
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
     * Clears a language's machine translations ahead of a full refresh.
     */
    private suspend fun resetMachineTranslationsForLanguageRefresh(normalizedCode: String) {
        guiTranslationDao.clearMachineTranslationsForLanguageRefresh(
            languageCode = normalizedCode,
            manualSourceType = "manual",
            pendingState = "pending",
            updatedAt = System.currentTimeMillis(),
        )
    }

    // One transaction, so a language removed meanwhile (Remove beside a status refresh's bootstrap)
    // can't lose its row between the read below and the insert of its pairs.
    private suspend fun ensureTranslationMatrix() = database.withTransaction {
        val languages = guiLangDao.getAll()
        val elements = guiElementDao.getAll()
        // Without languages or elements there are no pairs to fill.
        if (languages.isEmpty() || elements.isEmpty()) return@withTransaction

        // Indexes existing rows by key and language so each missing pair is detected without a
        // query of its own.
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
                    // Example: 2 elements and 2 non-base languages with 3 rows present gives 1 new
                    // pending seed row.
                    if (existing.containsKey(key)) {
                        null
                    } else {
                        GuiTranslationEntity(
                            elementKey = element.key,
                            languageCode = language.tag,
                            text = null,
                            sourceType = "seed",
                            translationState = "pending",
                            updatedAt = now
                        )
                    }
                }
            }
            .toList()
        if (missing.isNotEmpty()) guiTranslationDao.upsertAll(missing)
    }

    /**
     * Returns the element for the key, creating it only if absent; an existing element is returned
     * as stored, ignoring every other argument.
     */
    private suspend fun ensureGuiElementExists(
        key: String,
        contextDescription: String,
        englishText: String,
        androidResourceId: String? = null,
        sourceType: String = "seed"
    ): GuiElementEntity
    {
        val existing = guiElementDao.getByKey(key)
        if (existing != null) return existing

        // Any source type other than "manual" (case-insensitive) is stored as "seed".
        val safeSource = if (sourceType.equals("manual", true))
        {
            "manual"
        }
        else
        {
            "seed"
        }
        val safeDescription = ensureTerminalPunctuation(contextDescription.ifBlank { "GUI text element" })
        val safeResourceId = normalizeAndroidResourceId(androidResourceId)
        // A blank English text falls back to the key.
        val safeEnglish = englishText.ifBlank { key }

        val entity = GuiElementEntity(
            key = key,
            contextDescription = safeDescription,
            androidResourceId = safeResourceId,
            englishText = safeEnglish,
            sourceType = safeSource
        )
        guiElementDao.upsert(entity)
        return entity
    }

    // One-time migration of languages and manual packs kept in preferences into the database.
    private suspend fun importLegacyPreferencesIfNeeded() {
        // Skips the import once the imported flag is saved.
        if (prefs.getBoolean("language_db_imported_v1", false)) {
            return
        }
        val now = System.currentTimeMillis()

        // Legacy installed languages become non-base language rows; blank codes and the base
        // language are skipped.
        for (legacy in loadLegacyStoredLanguages()) {
            val code = normalizeLanguageCode(legacy.code)
            val displayName = legacy.displayName.trim().ifBlank { code.uppercase(Locale.ROOT) }
            if (code.isBlank() || code.equals(BASE_LANGUAGE.code, ignoreCase = true)) {
                continue
            }
            guiLangDao.upsert(
                GuiLangEntity(code, displayName, resolveNativeName(code, displayName), false, now, CURRENT_SOURCE_DICTIONARY_VERSION)
            )
        }

        // Each legacy pack's language is installed with its upper-cased code as display name if
        // not already present, then each entry becomes a manual translation.
        for ((rawCode, entries) in loadLegacyManualPacks()) {
            val code = normalizeLanguageCode(rawCode)
            if (code.isBlank()) {
                continue
            }
            if (!guiLangDao.exists(code)) {
                guiLangDao.upsert(
                    GuiLangEntity(
                        code,
                        code.uppercase(Locale.ROOT),
                        resolveNativeName(code, code.uppercase(Locale.ROOT)),
                        code.equals(BASE_LANGUAGE.code, ignoreCase = true),
                        now,
                        CURRENT_SOURCE_DICTIONARY_VERSION
                    )
                )
            }
            for ((rawKey, value) in entries) {
                val guiKey = normalizeGuiKey(rawKey)
                if (guiKey.isBlank()) {
                    continue
                }
                // Creates a manual element for keys not yet known, with the key as its English
                // text.
                ensureGuiElementExists(
                    key = guiKey,
                    contextDescription = "Imported from legacy manual language pack",
                    englishText = guiKey,
                    sourceType = "manual"
                )
                // An empty legacy value is kept as a manual row with null text in the failed
                // state.
                val text = value.trim().takeIf { it.isNotEmpty() }
                guiTranslationDao.upsert(
                    GuiTranslationEntity(guiKey, code, text, "manual", if (text == null) "failed" else "ready", now)
                )
            }
        }

        // Saves the flag and removes both legacy JSON entries in one preference edit, so the
        // import is not repeated.
        prefs.edit()
            .putBoolean("language_db_imported_v1", true)
            .remove("installed_languages")
            .remove("manual_language_packs")
            .apply()
    }

    private fun loadLegacyStoredLanguages(): List<LegacyStoredLanguage> {
        val raw = prefs.getString("installed_languages", null) ?: return emptyList()
        val type = object : TypeToken<MutableList<LegacyStoredLanguage>>() {}.type
        // A stored JSON "null" makes Gson return null, which becomes an empty list.
        return gson.fromJson(raw, type) ?: emptyList()
    }

    private fun loadLegacyManualPacks(): MutableMap<String, MutableMap<String, String>> {
        val raw = prefs.getString("manual_language_packs", null) ?: return mutableMapOf()
        val type = object : TypeToken<MutableMap<String, MutableMap<String, String>>>() {}.type
        val decoded: Map<String, Map<String, String>> = gson.fromJson(raw, type) ?: emptyMap()
        // Language codes are normalized here, so two raw codes that normalize alike end with the
        // later pack's entries.
        return decoded
            .mapKeys { (key, _) -> normalizeLanguageCode(key) }
            .mapValues { (_, value) -> value.toMutableMap() }
            .toMutableMap()
    }

    /**
     * Uses the catalog's normalized tag; if that is blank, falls back to a trimmed, lower-case
     * form with underscores turned into hyphens, e.g. "pt_BR" becomes "pt-br".
     */
    private fun normalizeLanguageCode(languageCode: String): String {
        val trimmed = languageCode.trim()
        return normalizeCatalogLanguageTag(trimmed).ifBlank { trimmed.replace('_', '-').lowercase(Locale.ROOT) }
    }

    /**
     * Every key entering storage or a lookup goes through the catalog's canonical form, so legacy
     * and current spellings meet on one key.
     */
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
     * Example: " Manual " becomes "manual"; "machine" or "" becomes "seed".
     */
    private fun normalizeTranslationSourceType(sourceType: String): String {
        return when (sourceType.trim().lowercase(Locale.ROOT)) {
            "manual" -> "manual"
            else -> "seed"
        }
    }

    /**
     * Names the language in itself using the platform Locale, e.g. "de" gives "Deutsch"; the
     * fallback applies when that name is blank, as for a tag that parses to the empty root locale.
     */
    private fun resolveNativeName(languageCode: String, fallbackDisplayName: String): String {
        return Locale.forLanguageTag(languageCode)
            .getDisplayName(Locale.forLanguageTag(languageCode))
            .trim()
            .ifBlank { fallbackDisplayName }
    }

    /**
     * Composite map key for one element and language pair, e.g. "app.x" and "de" give "app.x||de".
     */
    private fun translationIndexKey(guiKey: String, languageCode: String): String {
        return "$guiKey||$languageCode"
    }

    /**
     * runBlocking waits on the calling thread until the suspend block returns; this is what makes
     * every public method synchronous.
     */
    private fun <T> ioBlocking(block: suspend () -> T): T {
        return runBlocking { block() }
    }

    companion object {
        private const val TAG = "LanguageRepository"
        private const val PREFS_NAME = "com.prinotra.app.language"
        private const val KEY_DB_IMPORTED = "language_db_imported_v1"
        private const val KEY_INSTALLED = "installed_languages"
        private const val KEY_MANUAL_PACKS = "manual_language_packs"
        /**
         * These preference flag names are what mark each one-shot step as done; changing a name
         * makes that step run once more on every install.
         */
        private const val KEY_GUI_APP_PREFIX_MIGRATION_APPLIED = "gui_app_prefix_migration_v1"
        private const val KEY_CONTEXT_REFINEMENT_INVALIDATION_APPLIED =
            "context_refinement_invalidation_2026_07_03_placeholder_preserve_v7"
        private const val KEY_FILTER_STATE_TRANSLATION_FIX_INVALIDATION_APPLIED =
            "filter_state_translation_fix_invalidation_2026_07_24_v1"
        /**
         * Matches one brace token with no nested braces, e.g. "{count}" in "Delete {count} items".
         */
        internal val PLACEHOLDER_TOKEN_REGEX = Regex("\\{[^{}]+\\}")

        private const val SOURCE_SEED = "seed"
        private const val SOURCE_MANUAL = "manual"
        private const val ELEMENT_SOURCE_SEED = "seed"
        private const val ELEMENT_SOURCE_MANUAL = "manual"

        private const val STATE_PENDING = "pending"
        private const val STATE_READY = "ready"
        private const val STATE_FAILED = "failed"
        private const val REJECTED_TRANSLATION_LOG_MAX_CHARS = 240

        private const val DEFAULT_CONTEXT_DESCRIPTION = "GUI text element"
        private const val MACHINE_CONTEXT_DESCRIPTION = "Machine-translated GUI key"
        private const val LEGACY_CONTEXT_DESCRIPTION = "Imported from legacy manual language pack"
        private const val MANUAL_CONTEXT_DESCRIPTION = "Manually added GUI key from language pack editor"

        /**
         * New language rows are stamped with this value, so the dictionary-version invalidation,
         * which looks for versions other than 4, leaves them alone.
         */
        private const val CURRENT_SOURCE_DICTIONARY_VERSION = 4

        /**
         * English is the base language; it is always installed, has no translation rows, and its
         * text is the elements' English text.
         */
        private val BASE_LANGUAGE = InstalledLanguage(
            code = "en",
            displayName = "English",
            isBase = true
        )

        /**
         * Seed element list built on first use: generated catalog defaults first, then the
         * filter-state and domain-term keys, each using its key as English text and the default
         * context. This list drives synchronization, prefix migration and key deletion at startup.
         */
        internal val DEFAULT_GUI_ELEMENTS: List<GuiElementEntity> by lazy {
            buildList {
                addAll(createDefaultGuiElements())
                addAll(
                    FILTER_STATE_TRANSLATION_FIX_KEYS.map { key ->
                        GuiElementEntity(
                            key = key,
                            contextDescription = DEFAULT_CONTEXT_DESCRIPTION,
                            englishText = key,
                            sourceType = SOURCE_SEED
                        )
                    }
                )
                addAll(
                    DOMAIN_TERM_GUI_KEYS.map { key ->
                        GuiElementEntity(
                            key = key,
                            contextDescription = DEFAULT_CONTEXT_DESCRIPTION,
                            englishText = key,
                            sourceType = SOURCE_SEED
                        )
                    }
                )
                // A key the generated defaults already hold keeps its catalog row (first wins).
            }.distinctBy { it.key }
        }

        /**
         * These keys are both seeded as elements and queued once for re-translation by the
         * filter-state invalidation.
         */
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
         * Keys whose seed translations are queued once by the context-refinement invalidation:
         * every catalog definition from the app source plus the explicitly listed template keys.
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

        /**
         * Built on first use; when it is empty the domain-term invalidation returns early without
         * setting its flag.
         */
        private val DOMAIN_TERM_GUI_KEYS: List<String> by lazy { createDomainTermGuiKeys() }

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

        private const val KEY_DOMAIN_TERM_CONTEXT_INVALIDATION_APPLIED =
            "domain_term_context_invalidation_2026_07_08_v2"

        /**
         * Trims the text and appends a period unless it already ends in ".", "!" or "?", e.g.
         * "Toolbar title" becomes "Toolbar title."; blank input returns "".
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
