/*
 * Serves normalized domain term refs for each GUI element key. The refs are read once from two
 * classpath catalog JSON files and merged into one map, which refsForKey reads.
 */
package com.prinotra.shared.localization

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Loads the `domain_term_refs` of each element from the GUI catalog JSON resources,
 * keyed by element key.
 */
object GuiCatalogDomainTermRefs {
    private val gson = Gson()

    private data class CatalogEntry(
        @SerializedName("domain_term_refs")
        val domainTermRefs: List<String> = emptyList(),
    )

    private data class CatalogFile(
        val elements: Map<String, CatalogEntry> = emptyMap(),
    )

    /**
     * Built on the first refsForKey call. Site entries load after app ones, so a key with refs in
     * both catalogs keeps the site list. Keys whose refs end up empty are left out.
     */
    private val refsByKey: Map<String, List<String>> by lazy {
        buildMap {
            loadCatalogResource("app-gui-catalog/catalog.json").forEach { (key, refs) ->
                if (refs.isNotEmpty()) put(key, refs)
            }
            loadCatalogResource("site-gui-catalog/catalog.json").forEach { (key, refs) ->
                if (refs.isNotEmpty()) put(key, refs)
            }
        }
    }

    /**
     * Trims the key before lookup, so unknown keys and keys without refs give an empty list.
     */
    fun refsForKey(key: String): List<String> =
        refsByKey[key.trim()].orEmpty()

    private fun loadCatalogResource(resourcePath: String): Map<String, List<String>> {
        val stream =
            GuiCatalogDomainTermRefs::class.java.classLoader!!
                .getResourceAsStream(resourcePath)
                ?: return emptyMap()
        // Gson reads only each element's domain_term_refs. For example, the ref " Print-Head " is
        // normalized to "print_head".
        val file = stream.bufferedReader(Charsets.UTF_8).use { reader ->
            gson.fromJson(reader, CatalogFile::class.java)
        }
        // Normalize refs to lowercase snake_case and drop blank ones.
        return file.elements.mapValues { (_, entry) ->
            entry.domainTermRefs.map { it.trim().lowercase(Locale.ROOT).replace('-', '_') }
                .filter { it.isNotEmpty() }
        }
    }
}
