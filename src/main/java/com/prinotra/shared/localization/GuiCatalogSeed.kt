package com.prinotra.shared.localization

/**
 * One catalog row: stable [key], its [contextDescription] and English text.
 * [domainTermRefs] lists domain term keys that are added to the final context description.
 */
data class GuiCatalogSeed(
    val key: String,
    val contextDescription: String,
    val englishText: String,
    val androidResourceId: String? = null,
    val domainTermRefs: List<String> = emptyList(),
)
