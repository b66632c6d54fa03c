/*
 * Lazily reads the bundled site GUI catalog JSON once, keeps only the elements that declare inline
 * slots, and serves them by element key. A missing resource or an unknown key both give an empty
 * map, so lookups never throw.
 */
package com.prinotra.shared.localization

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Inline slot definitions per element key, loaded from the bundled site GUI catalog resource.
 */
object SiteGuiInlineSlots {

    data class InlineSlot(
        val kind: String,
        val href: String = "",
        val label: String = "",
    )

    /**
     * Built on first access, which comes after gson is set up during object initialization.
     * Elements with an empty inline_slots map are dropped, so they answer the same as unknown
     * keys.
     */
    private val slotsByElementKey: Map<String, Map<String, InlineSlot>> by lazy {
        val stream = SiteGuiInlineSlots::class.java.classLoader
            .getResourceAsStream("site-gui-catalog/catalog.json")
            ?: return@lazy emptyMap()
        val file = stream.reader(Charsets.UTF_8).buffered().use { reader ->
            gson.fromJson(reader, CatalogFile::class.java)
        }
        file.elements.mapNotNull { (key, entry) ->
            if (entry.inlineSlots.isEmpty()) null else key to entry.inlineSlots
        }.toMap()
    }

    /**
     * The key is trimmed first, so " header " finds the entry stored under "header".
     */
    fun slotsForKey(key: String): Map<String, InlineSlot> =
        slotsByElementKey[key.trim()] ?: emptyMap()

    private val gson = Gson()

    private data class CatalogFile(
        val elements: Map<String, CatalogEntry> = emptyMap(),
    )

    private data class CatalogEntry(
        @SerializedName("inline_slots") val inlineSlots: Map<String, InlineSlot> = emptyMap(),
    )
}
