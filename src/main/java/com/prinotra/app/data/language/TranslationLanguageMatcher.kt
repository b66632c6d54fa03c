/*
 * Predicate that accepts translation rows whose languageCode matches the given code regardless of
 * case, with the same logic as PendingLanguageMatcher.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiTranslationEntity

internal class TranslationLanguageMatcher(
    private val normalizedCode: String,
) : (GuiTranslationEntity) -> Boolean {
    override fun invoke(entity: GuiTranslationEntity): Boolean =
        entity.languageCode.equals(normalizedCode, ignoreCase = true)
}
