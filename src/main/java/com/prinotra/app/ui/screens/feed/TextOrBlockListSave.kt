/*
 * Saves each text OR block as an eight-slot list and stores both match modes by enum name, so
 * TextOrBlockListRestore can match them back. The slot order here must match that reader.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.saveable.SaverScope

internal object TextOrBlockListSave : (SaverScope, List<TextOrBlockState>) -> List<List<Any?>> {
    override fun invoke(
        scope: androidx.compose.runtime.saveable.SaverScope,
        value: List<TextOrBlockState>
    ): List<List<Any?>> = value.map { block ->
        listOf(
            block.titleFilterValue,
            block.titleFilterMode.name,
            block.titleAndFilterValues,
            block.titleAndFilterModes,
            block.textFilterValue,
            block.textFilterMode.name,
            block.textAndFilterValues,
            block.textAndFilterModes
        )
    }
}
