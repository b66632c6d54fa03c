/*
 * Predicate that accepts translation rows whose languageCode equals the given code ignoring case,
 * so "FR" and "fr" both match.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiTranslationEntity

internal class UntranslatedLanguageMatcher(
    private val normalizedCode: String,
) : (GuiTranslationEntity) -> Boolean {
    override fun invoke(entity: GuiTranslationEntity): Boolean =
        entity.languageCode.equals(normalizedCode, ignoreCase = true)
}
