/*
 * Loads a bundled JSON catalog of GUI text once through Gson and turns its entries into trimmed,
 * filtered seeds sorted by key. It also converts GUI keys between forms with and without the app.
 * prefix, recognizing unprefixed app keys by their first segment.
 */
package com.prinotra.shared.localization

import com.google.gson.Gson

object AppGuiCatalog {
    private val gson = Gson()
    private val APP_GUI_ROOT_PREFIXES =
            setOf(
                    "behavior",
                    "common",
                    "feed",
                    "filter",
                    "home",
                    "main",
                    "settings",
                    "status",
                    "support",
            )

    /**
     * Read on first access only; a missing resource throws IllegalStateException, and because lazy
     * keeps no failed result, the next access tries again.
     */
    private val rawFile: AppGuiCatalogFile by lazy {
        val stream = AppGuiCatalog::class.java.classLoader.getResourceAsStream("app-gui-catalog/catalog.json")
                ?: throw IllegalStateException("Missing app-gui-catalog/catalog.json resource")
        stream.bufferedReader().use { reader -> gson.fromJson(reader, AppGuiCatalogFile::class.java) }
    }

    /**
     * Blank resource IDs become null. Term refs are lowercased with hyphens turned into
     * underscores, so " Feed-Item " becomes "feed_item", and blank refs are dropped. Entries whose
     * key, English text or context is empty after trimming are removed.
     */
    @Suppress("MaxLineLength")
    fun loadSeeds(): List<GuiCatalogSeed> =
            rawFile.elements
                    .map { (key, entry) ->
                        GuiCatalogSeed(
                        key = key,
                        contextDescription = entry.contextDescription.trim(),
                        englishText = entry.englishText.trim(),
                        androidResourceId = entry.androidResourceId?.trim()?.ifEmpty { null },
                        domainTermRefs = entry.domainTermRefs
                                .mapNotNull { it.trim().lowercase().replace('-', '_').ifEmpty { null } },
                    )
                    }
                    .filter { it.key.isNotEmpty() && it.englishText.isNotEmpty() && it.contextDescription.isNotEmpty() }
                    .sortedBy { it.key }

    fun domainTermRefsForKey(key: String): List<String> =
            GuiCatalogDomainTermRefs.refsForKey(key)

    /** Adds the `app.` prefix to keys whose root is a known app GUI root. */
    fun canonicalGuiKey(key: String): String {
        val normalized = key.trim()
        if (normalized.isEmpty()) return normalized
        if (normalized.startsWith("app.") || normalized.startsWith("site.")) return normalized
        // A key with no dot is its own root, so "home" becomes "app.home", while "other.x" is
        // returned unchanged.
        val root = normalized.substringBefore('.')
        return if (APP_GUI_ROOT_PREFIXES.contains(root)) "app.$normalized" else normalized
    }

    /**
     * Maps in both directions without trimming: "app.home.x" gives "home.x", "home.x" gives
     * "app.home.x", and "site.x" gives null.
     */
    fun legacyGuiKeyAlias(key: String): String? =
            when {
                key.startsWith("app.") -> key.removePrefix("app.")
                isAppGuiKeyWithoutPrefix(key) -> "app.$key"
                else -> null
            }

    private fun isAppGuiKeyWithoutPrefix(key: String): Boolean {
        val root = key.substringBefore('.')
        return APP_GUI_ROOT_PREFIXES.contains(root)
    }
}
