/*
 * Bundles an id and title string with an ordered list of sections.
 */
package com.prinotra.app.ui.screens.settings.language

internal data class LanguagePackEntryGroup(
    val id: String,
    val title: String,
    val sections: List<LanguagePackEntrySection>
)
