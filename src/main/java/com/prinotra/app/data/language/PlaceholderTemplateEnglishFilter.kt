/*
 * Predicate that keeps a GUI element when LanguageRepository.PLACEHOLDER_TOKEN_REGEX finds at
 * least one match anywhere in its English text.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementEntity

internal object PlaceholderTemplateEnglishFilter : (GuiElementEntity) -> Boolean {
    override fun invoke(row: GuiElementEntity): Boolean =
        LanguageRepository.PLACEHOLDER_TOKEN_REGEX.containsMatchIn(row.englishText)
}
