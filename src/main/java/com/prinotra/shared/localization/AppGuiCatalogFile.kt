/*
 * Root of the catalog JSON: a version number plus entries keyed by element key.
 */
package com.prinotra.shared.localization

internal data class AppGuiCatalogFile(
    val version: Int = 1,
    val elements: Map<String, AppGuiCatalogEntry> = emptyMap()
)
