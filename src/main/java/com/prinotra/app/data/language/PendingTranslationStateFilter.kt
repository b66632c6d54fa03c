/*
 * Predicate that keeps translation rows whose translationState is exactly "pending". The
 * comparison is case-sensitive, so "Pending" is rejected.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiTranslationEntity

internal object PendingTranslationStateFilter : (GuiTranslationEntity) -> Boolean {
    override fun invoke(entity: GuiTranslationEntity): Boolean =
        entity.translationState == "pending"
}
