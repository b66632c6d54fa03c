/*
 * Sends one user-entered translation to the primary translator host, then to the fallback host if
 * needed. The request names English as the source, the normalized target tag and the trimmed
 * device id, and holds a single item with the key, trimmed context, source text and trimmed
 * translated text.
 */
package com.prinotra.app.data.language

import android.util.Log
import com.prinotra.app.config.AppProperties
import com.prinotra.shared.localization.normalizeCatalogLanguageTag
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reports a user-entered translation variant for a key/context to the translator hosts.
 */
internal suspend fun TranslatorClient.reportUserVariantToHosts(
    targetLanguageCode: String,
    deviceId: String,
    key: String,
    contextDescription: String,
    englishText: String,
    translatedText: String,
) {
    // Returns without sending when remote translation is blocked, the target normalizes to blank,
    // or the device id is empty after trimming.
    if (TranslatorApiVersionHolder.isRemoteTranslationBlocked()) return
    val target = normalizeCatalogLanguageTag(targetLanguageCode)
    if (target.isBlank()) return
    val normalizedDeviceId = deviceId.trim()
    if (normalizedDeviceId.isEmpty()) return

    // This element only feeds sourceTextForTranslation, and it keeps the untrimmed context.
    val element = TranslatorClient.TranslatableGuiElement(
        key = key,
        contextDescription = contextDescription,
        englishText = englishText,
    )
    val payload = TranslatorClient.ReportUserVariantRequestDto(
        sourceLanguageTag = "en",
        targetLanguageTag = target,
        applicationCode = AppProperties.Translator.APPLICATION_CODE,
        deviceId = normalizedDeviceId,
        items = listOf(
            TranslatorClient.ReportUserVariantItemRequestDto(
                key = key,
                context = contextDescription.trim(),
                baseTextEn = sourceTextForTranslation(element),
                translatedText = translatedText.trim(),
            ),
        ),
    )
    val body = gson.toJson(payload).toRequestBody("application/json; charset=utf-8".toMediaType())
    val hosts = listOf(
        AppProperties.Translator.PRIMARY_HOST,
        AppProperties.Translator.FALLBACK_HOST,
    )
    // Stops at the first host whose call returns true; if both return false, the warning below
    // logs the target and key.
    for (host in hosts) {
        if (reportUserVariantFromHost(host, body)) return
    }
    Log.w("TranslatorClient", "User variant report unavailable on both hosts. target=$target key=$key")
}
