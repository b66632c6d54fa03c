/*
 * Splits rejected machine translations by target language code and sends one invalidation call per
 * language, turning each row into a translatable element with the same key, context, English text
 * and resource id.
 */
package com.prinotra.app.data.language

/** Group rejected translations by target language code and invalidate them. */
internal suspend fun TranslatorClient.invalidateRejectedTranslationsByLanguage(
    rejected: List<RejectedMachineTranslation>,
    reason: String,
) {
    // An empty list makes no calls.
    if (rejected.isEmpty()) return
    // Groups keep input order; for example, codes de, fr, de give two calls, with de carrying two
    // elements.
    rejected.groupBy { it.languageCode }.forEach { (languageCode, rows) ->
        val elements = rows.map { row ->
            TranslatorClient.TranslatableGuiElement(
                key = row.key,
                contextDescription = row.contextDescription,
                englishText = row.englishText,
                androidResourceId = row.androidResourceId,
            )
        }
        invalidateRejectedTranslations(
            targetLanguageCode = languageCode,
            elements = elements,
            reason = reason,
        )
    }
}
