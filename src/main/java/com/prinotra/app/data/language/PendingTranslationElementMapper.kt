/*
 * Copies the key, context description, English text and Android resource id of a stored GUI
 * element into a PendingTranslationElement. The seed context description is not carried over.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementEntity

internal object PendingTranslationElementMapper : (GuiElementEntity) -> PendingTranslationElement {
    override fun invoke(element: GuiElementEntity): PendingTranslationElement =
        PendingTranslationElement(
            key = element.key,
            contextDescription = element.contextDescription,
            englishText = element.englishText,
            androidResourceId = element.androidResourceId,
        )
}
