/*
 * Saves a single text OR block in the same eight-slot layout, mode names included, that
 * TextOrBlockListSave writes for each block. The SaverScope is ignored.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.saveable.SaverScope

internal object TextOrBlockSave : (SaverScope, TextOrBlockState) -> List<Any?> {
    override fun invoke(
        scope: androidx.compose.runtime.saveable.SaverScope,
        value: TextOrBlockState
    ): List<Any?> = listOf(
        value.titleFilterValue,
        value.titleFilterMode.name,
        value.titleAndFilterValues,
        value.titleAndFilterModes,
        value.textFilterValue,
        value.textFilterMode.name,
        value.textAndFilterValues,
        value.textAndFilterModes
    )
}
