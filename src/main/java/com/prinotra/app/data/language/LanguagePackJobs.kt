package com.prinotra.app.data.language

import android.content.Context
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LocalePreferenceProvider

/**
 * The language screen's pack jobs: install, refresh, remove and hand-edit a pack. The translator
 * fills machine text through [TranslatorClient] and [LanguageRepository] stores it; every change
 * bumps the translation content version so open screens resolve their texts again.
 */
class LanguagePackJobs(
    context: Context,
    private val repository: LanguageRepository = LanguageRepository(context),
    private val translatorClient: TranslatorClient = TranslatorClient(context),
) {
    private val appContext = context.applicationContext
    private val localePreferences = LocalePreferenceProvider(appContext)

    /** The translator's languages that this device can show and that are not installed yet. */
    suspend fun getInstallableLanguages(): List<AvailableLanguage> =
        translatorClient.getAvailableLanguages().filterNot { repository.isInstalled(it.code) }

    /** Adds the language, then queues and translates every GUI key; returns the rejected replies. */
    suspend fun install(
        language: AvailableLanguage,
        onProgress: (TranslationProgressCounts) -> Unit = {},
    ): List<RejectedMachineTranslation> {
        repository.addLanguage(language)
        // The version is bumped here and again after translating, so open screens resolve texts
        // once the pack exists and again once machine text is stored.
        localePreferences.bumpTranslationContentVersion()
        return translate(language.code, onProgress)
    }

    /** Translates what is untranslated, or resets machine text (hand edits kept) and translates again. */
    suspend fun refresh(
        languageCode: String,
        onProgress: (TranslationProgressCounts) -> Unit = {},
    ): List<RejectedMachineTranslation> = translate(languageCode, onProgress)

    /** Removes the pack; English, the base language, is never removed. */
    fun remove(languageCode: String) {
        repository.removeLanguage(languageCode)
        // Open screens resolve again so they stop showing the removed pack.
        localePreferences.bumpTranslationContentVersion()
    }

    /**
     * Saves hand text for one key and reports it to the translator as a user variant. Returns
     * false, saving nothing, when its `{placeholders}` don't match the English text.
     */
    suspend fun saveManualEntry(languageCode: String, entry: LanguagePackEditorEntry, text: String): Boolean {
        // On a placeholder mismatch nothing is stored, bumped or reported.
        if (!repository.hasMatchingPlaceholdersForKey(entry.key, text)) return false
        repository.upsertManualPackEntry(languageCode, entry.key, text)
        localePreferences.bumpTranslationContentVersion()
        // The report comes after the local save and bump, so a failing report leaves the hand text
        // saved.
        translatorClient.reportUserVariant(
            deviceId = DeviceIdProvider(appContext).getOrCreateDeviceId(),
            targetLanguageCode = languageCode,
            key = entry.key,
            contextDescription = entry.contextDescription,
            englishText = entry.englishText,
            translatedText = text,
        )
        return true
    }

    /** Drops the hand text of one key; the key goes back to pending machine translation. */
    fun revertManualEntry(languageCode: String, key: String) {
        repository.removeManualPackEntry(languageCode, key)
        localePreferences.bumpTranslationContentVersion()
    }

    private suspend fun translate(
        languageCode: String,
        onProgress: (TranslationProgressCounts) -> Unit,
    ): List<RejectedMachineTranslation> {
        // This list is the set of keys the attempt covers. Its keys are passed on as the attempted
        // keys.
        val pending = repository.prepareLanguageRefreshTranslationElements(languageCode)
        val result = translatorClient.translateGuiElements(
            targetLanguageCode = languageCode,
            elements = pending.map {
                // Progress counts are provisional. keepPendingOnMissing keeps keys that have no
                // reply yet counted as pending.
                TranslatorClient.TranslatableGuiElement(it.key, it.contextDescription, it.englishText, it.androidResourceId)
            },
        ) { progress ->
            onProgress(
                repository.getProvisionalTranslationProgressCounts(
                    languageCode, pending, progress.completedCount, progress.translationsByKey, keepPendingOnMissing = true,
                )
            )
        }
        // Keys without a translated reply stay pending, so a later refresh tries them again.
        val rejected = repository.applyMachineTranslationAttempt(
            languageCode = languageCode,
            attemptedKeys = pending.map { it.key },
            translatedTextsByKey = result.translationsByKey,
            translatedSourceTypeByKey = result.sourceTypeByKey,
            keepPendingOnMissing = true,
        )
        // The rejected replies go back to the translator and are also returned to the caller.
        translatorClient.invalidateRejectedTranslations(rejected)
        // Bumped after the machine text is stored, so open screens show the new texts.
        localePreferences.bumpTranslationContentVersion()
        return rejected
    }
}
