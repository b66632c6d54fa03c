/*
 * Predicate that selects GUI elements still needing translation by looking up each element's key
 * in a prebuilt map of existing translations.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.app.data.language.storage.GuiTranslationEntity

internal class UntranslatedElementFilter(
    private val translationsByKey: Map<String, GuiTranslationEntity>,
    private val repository: LanguageRepository,
) : (GuiElementEntity) -> Boolean {
    override fun invoke(element: GuiElementEntity): Boolean {
        val existing = translationsByKey[element.key]
        // An element counts as untranslated when it has no translation, when its state is
        // "pending" or "failed", or when the repository finds its text unusable.
        return existing == null ||
            existing.translationState == "pending" ||
            existing.translationState == "failed" ||
            !repository.translationHasUsableText(existing)
    }
}
