/*
 * Normalizes a remote language's tag into a catalog code, or null if blank.
 */
package com.prinotra.app.data.language

import com.prinotra.shared.localization.normalizeCatalogLanguageTag

private val InstallableLanguageCode: (TranslatorClient.RemoteLanguage) -> String? = { language ->
    normalizeCatalogLanguageTag(language.tag)
        .takeIf { it.isNotBlank() }
}
