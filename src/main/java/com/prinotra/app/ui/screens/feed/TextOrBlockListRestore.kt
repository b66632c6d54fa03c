package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

private object TextOrBlockListRestore : (List<List<Any?>>) -> List<TextOrBlockState> {
    override fun invoke(value: List<List<Any?>>): List<TextOrBlockState> {
        // Reads slots 0 to 7 by position; a shorter entry throws, while entries that are not lists
        // are skipped.
        val blocks = (value).mapNotNull { saved ->
            (saved as? List<*>)?.let { block ->
                // The title/body name pair lives in adjacent saved slots:
                // titleFilterValue pairs with titleFilterMode, while
                // textFilterValue pairs with textFilterMode.
                val titleFilterValue = savedString(
                    block[0]
                )
                // An unknown or missing mode name falls back to CONTAINS instead of failing the
                // restore.
                val titleFilterMode = TextMatchMode.entries.firstOrNull {
                    it.name == savedString(block[1])
                } ?: TextMatchMode.CONTAINS
                val titleAndFilterValues = savedStringList(
                    block[2]
                )
                val titleAndFilterModes = savedStringList(
                    block[3]
                )
                val textFilterValue = savedString(
                    block[4]
                )
                // Same CONTAINS fallback as the title mode, for slot 5.
                val textFilterMode = TextMatchMode.entries.firstOrNull {
                    it.name == savedString(block[5])
                } ?: TextMatchMode.CONTAINS
                val textAndFilterValues = savedStringList(
                    block[6]
                )
                val textAndFilterModes = savedStringList(
                    block[7]
                )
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
        // Falls back to one default block so the selected index 0 stays valid.
        return blocks.ifEmpty {
            listOf(TextOrBlockState())
        }
    }
}
