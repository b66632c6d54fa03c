/*
 * Predicate that accepts a translation row whose languageCode equals the given code, ignoring
 * case, so "DE" matches "de".
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiTranslationEntity

internal class PendingLanguageMatcher(
    private val normalizedCode: String,
) : (GuiTranslationEntity) -> Boolean {
    override fun invoke(entity: GuiTranslationEntity): Boolean =
        entity.languageCode.equals(normalizedCode, ignoreCase = true)
}
