/*
 * Copies the key, context description, English text and Android resource id of a GUI element into
 * a PendingTranslationElement. These are the same fields that PendingTranslationElementMapper
 * copies.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementEntity

internal object UntranslatedElementMapper : (GuiElementEntity) -> PendingTranslationElement {
    override fun invoke(element: GuiElementEntity): PendingTranslationElement =
        PendingTranslationElement(
            key = element.key,
            contextDescription = element.contextDescription,
            englishText = element.englishText,
            androidResourceId = element.androidResourceId,
        )
}
