/*
 * Extracts the elementKey of a translation row, linking it back to a GUI element key.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiTranslationEntity

internal object TranslationElementKeyMapper : (GuiTranslationEntity) -> String {
    override fun invoke(entity: GuiTranslationEntity): String = entity.elementKey
}
