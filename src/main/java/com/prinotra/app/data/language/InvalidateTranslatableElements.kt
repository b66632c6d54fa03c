/*
 * Builds one JSON invalidation request for a batch of translations into a target language and
 * posts it to the primary host, then to the fallback host if needed. The request always names
 * English as the source and carries each element's key, trimmed context and source text. Nothing
 * is sent for an empty batch, while remote translation is blocked, or when the target normalizes
 * to blank.
 */
package com.prinotra.app.data.language

import android.util.Log
import com.prinotra.app.config.AppProperties
import com.prinotra.shared.localization.normalizeCatalogLanguageTag
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** Asks the translator hosts to mark the given translations as invalid, trying each host in turn. */
internal suspend fun TranslatorClient.invalidateTranslatableElements(
    elements: List<TranslatorClient.TranslatableGuiElement>,
    targetLanguageCode: String,
    reason: String,
) {
    if (elements.isEmpty()) return
    if (TranslatorApiVersionHolder.isRemoteTranslationBlocked()) return
    val target = normalizeCatalogLanguageTag(targetLanguageCode)
    if (target.isBlank()) return

    val payload = TranslatorClient.InvalidateDictionaryRequestDto(
        sourceLanguageTag = "en",
        targetLanguageTag = target,
        applicationCode = AppProperties.Translator.APPLICATION_CODE,
        reason = reason,
        items = elements.map { element ->
            TranslatorClient.InvalidateDictionaryItemRequestDto(
                key = element.key,
                context = element.contextDescription.trim(),
                baseTextEn = sourceTextForTranslation(element),
            )
        },
    )
    // The body is built once and reused for both hosts.
    val body = gson.toJson(payload).toRequestBody("application/json; charset=utf-8".toMediaType())
    val hosts = listOf(
        AppProperties.Translator.PRIMARY_HOST,
        AppProperties.Translator.FALLBACK_HOST,
    )
    // A true result from invalidateFromHost ends the function, so the fallback is tried only when
    // the primary returns false, and the warning below is logged only after both return false.
    for (host in hosts) {
        if (invalidateFromHost(host, body)) return
    }
    Log.w("TranslatorClient", "Translation invalidation unavailable on both hosts. target=$target count=${elements.size}")
}
