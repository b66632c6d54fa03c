/*
 * Extracts a translatable element's key as a character sequence.
 */
package com.prinotra.app.data.language

private val TranslatableGuiElementKey: (TranslatorClient.TranslatableGuiElement) -> CharSequence = {
    it.key
}
