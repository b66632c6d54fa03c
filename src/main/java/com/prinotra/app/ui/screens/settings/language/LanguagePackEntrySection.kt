/*
 * Bundles an id and titleKey string with an ordered list of editor entries.
 */
package com.prinotra.app.ui.screens.settings.language

import com.prinotra.app.data.language.LanguagePackEditorEntry

internal data class LanguagePackEntrySection(
    val id: String,
    val titleKey: String,
    val entries: List<LanguagePackEditorEntry>
)
