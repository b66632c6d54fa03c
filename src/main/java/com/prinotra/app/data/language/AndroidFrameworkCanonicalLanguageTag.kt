package com.prinotra.app.data.language

import com.prinotra.shared.localization.normalizeCatalogLanguageTag
import java.util.Locale

/** Converts an Android Locale to its canonical catalog language tag, or null when blank. */
private val AndroidFrameworkCanonicalLanguageTag: (Locale) -> String? = { locale ->
    normalizeCatalogLanguageTag(locale.toLanguageTag())
        .takeIf { it.isNotBlank() }
}
