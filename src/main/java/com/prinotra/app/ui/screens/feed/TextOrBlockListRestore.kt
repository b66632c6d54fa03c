/*
 * Rebuilds the text OR filter blocks from the eight-slot lists written by TextOrBlockListSave.
 * Stored mode names are turned back into TextMatchMode values, and strings are read through
 * savedString and savedStringList. Non-list entries are skipped, and an empty result becomes a
 * single default block.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

internal object TextOrBlockListRestore : (List<List<Any?>>) -> List<TextOrBlockState> {
    override fun invoke(value: List<List<Any?>>): List<TextOrBlockState> {
        // All eight slots are read by index, so an entry with fewer than eight elements throws
        // rather than being skipped.
        val blocks = (value).mapNotNull { saved ->
            (saved as? List<*>)?.let { block ->
                // The title/body name pair lives in adjacent saved slots:
                // titleFilterValue pairs with titleFilterMode, while
                // textFilterValue pairs with textFilterMode.
                val titleFilterValue = block[0].savedString()
                // The stored name is compared exactly with each TextMatchMode entry's name. A name
                // that no entry carries falls back to CONTAINS instead of failing the restore.
                val titleFilterMode = TextMatchMode.entries.firstOrNull {
                    it.name == block[1].savedString()
                } ?: TextMatchMode.CONTAINS
                // The AND values and modes stay as the parallel lists that savedStringList
                // returns, with no TextMatchMode lookup, unlike the single title and text modes.
                val titleAndFilterValues = block[2].savedStringList()
                val titleAndFilterModes = block[3].savedStringList()
                val textFilterValue = block[4].savedString()
                val textFilterMode = TextMatchMode.entries.firstOrNull {
                    it.name == block[5].savedString()
                } ?: TextMatchMode.CONTAINS
                val textAndFilterValues = block[6].savedStringList()
                val textAndFilterModes = block[7].savedStringList()
                TextOrBlockState(
                    titleFilterValue = titleFilterValue,
                    titleFilterMode = titleFilterMode,
                    titleAndFilterValues = titleAndFilterValues,
                    titleAndFilterModes = titleAndFilterModes,
                    textFilterValue = textFilterValue,
                    textFilterMode = textFilterMode,
                    textAndFilterValues = textAndFilterValues,
                    textAndFilterModes = textAndFilterModes
                )
            }
        }
        return blocks.ifEmpty {
            listOf(TextOrBlockState())
        }
    }
}
