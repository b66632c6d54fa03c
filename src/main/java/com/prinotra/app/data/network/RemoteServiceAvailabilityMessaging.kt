/*
 * Maps an API availability reason to the text shown when the sync broker or the translation
 * service can't be used. Each service has two lookups per reason: a GUI text key and an English
 * fallback. The resolve functions look the key up in the language repository for the given locale.
 * They use the fallback when that lookup comes back blank, so a missing translation still gives
 * readable text.
 */
package com.prinotra.app.data.network

import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.shared.api.ApiAvailabilityReason

object RemoteServiceAvailabilityMessaging {
    /**
     * The when has no else branch, so it must name every ApiAvailabilityReason, and a new reason
     * needs a matching branch here and in brokerDescriptionFallback.
     */
    fun brokerDescriptionKey(reason: ApiAvailabilityReason): String =
        when (reason) {
            ApiAvailabilityReason.UNREACHABLE -> "app.home.broker_sync.unavailable.reason.unreachable"
            ApiAvailabilityReason.VERSION_INCOMPATIBLE -> "app.home.broker_sync.unavailable.reason.incompatible"
            ApiAvailabilityReason.SERVER_METADATA_MISSING -> "app.home.broker_sync.unavailable.reason.server_info_missing"
        }

    /**
     * resolve returns this text only when the repository gives back a blank string for the
     * matching key.
     */
    fun brokerDescriptionFallback(reason: ApiAvailabilityReason): String =
        when (reason) {
            ApiAvailabilityReason.UNREACHABLE -> "Can't reach the sync server right now. Notifications are still saved on this device; syncing with other devices will resume when the connection returns."
            ApiAvailabilityReason.VERSION_INCOMPATIBLE -> "This app can no longer sync with the server. Update Noti-Clean to restore syncing across devices."
            ApiAvailabilityReason.SERVER_METADATA_MISSING -> "The sync server didn't report version details. Sync is paused until the server responds correctly; local capture continues."
        }

    /**
     * Covers the same three reasons as the broker mapping but under a separate key prefix; keep it
     * aligned with translatorDescriptionFallback.
     */
    fun translatorDescriptionKey(reason: ApiAvailabilityReason): String =
        when (reason) {
            ApiAvailabilityReason.UNREACHABLE -> "app.settings.language.translation.unavailable.reason.unreachable"
            ApiAvailabilityReason.VERSION_INCOMPATIBLE -> "app.settings.language.translation.unavailable.reason.incompatible"
            ApiAvailabilityReason.SERVER_METADATA_MISSING -> "app.settings.language.translation.unavailable.reason.server_info_missing"
        }

    fun translatorDescriptionFallback(reason: ApiAvailabilityReason): String =
        when (reason) {
            ApiAvailabilityReason.UNREACHABLE -> "Can't reach the translation service. Built-in English text is shown until the connection returns."
            ApiAvailabilityReason.VERSION_INCOMPATIBLE -> "This app version can't use remote translations. Update Noti-Clean or continue with built-in language packs."
            ApiAvailabilityReason.SERVER_METADATA_MISSING -> "The translation service didn't report version details. Remote translations are paused."
        }

    fun resolveBrokerDescription(
        languageRepository: LanguageRepository,
        localeCode: String,
        reason: ApiAvailabilityReason,
    ): String = resolve(languageRepository, localeCode, brokerDescriptionKey(reason), brokerDescriptionFallback(reason))

    fun resolveTranslatorDescription(
        languageRepository: LanguageRepository,
        localeCode: String,
        reason: ApiAvailabilityReason,
    ): String = resolve(languageRepository, localeCode, translatorDescriptionKey(reason), translatorDescriptionFallback(reason))

    /**
     * ifBlank treats empty and whitespace-only results alike: if the repository answers "  " for
     * the key, fallback is returned, while any other text comes back unchanged.
     */
    private fun resolve(
        languageRepository: LanguageRepository,
        localeCode: String,
        key: String,
        fallback: String,
    ): String = languageRepository.resolveGuiText(key, localeCode).ifBlank { fallback }
}
