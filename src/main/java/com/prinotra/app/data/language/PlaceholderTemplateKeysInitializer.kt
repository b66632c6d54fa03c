/*
 * Lists the keys of default GUI elements whose English text contains a placeholder token.
 * Duplicates are dropped, and keys stay in default element order.
 */
package com.prinotra.app.data.language

internal object PlaceholderTemplateKeysInitializer : () -> List<String> {
    override fun invoke(): List<String> =
        LanguageRepository.DEFAULT_GUI_ELEMENTS
            .asSequence()
            .filter(PlaceholderTemplateEnglishFilter)
            .map(PlaceholderTemplateKeyMapper)
            .distinct()
            .toList()
}
