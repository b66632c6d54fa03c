/*
 * Normalizes an asset language tag, returning null when the result is blank.
 */
package com.prinotra.app.data.language

import com.prinotra.shared.localization.normalizeCatalogLanguageTag

private val AssetCanonicalLanguageTag: (String) -> String? = { tag ->
    normalizeCatalogLanguageTag(tag)
        .takeIf { it.isNotBlank() }
}
