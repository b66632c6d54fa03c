/*
 * Flattens each extended OR block into a nine-element positional list, in the slot order that
 * ExtendedOrBlockListRestore reads back. The SaverScope is not used.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.saveable.SaverScope

internal object ExtendedOrBlockListSave : (
    SaverScope,
    List<ExtendedOrBlockState>
) -> List<List<Any?>> {
    /**
     * Adding or reordering a field here needs the same slot change in the restore side, which
     * depends only on these positions.
     */
    override fun invoke(
        scope: androidx.compose.runtime.saveable.SaverScope,
        value: List<ExtendedOrBlockState>
    ): List<List<Any?>> = value.map { block ->
        listOf(
            block.selectedAppPackages,
            block.selectedCategories,
            block.selectedPriorities,
            block.selectedOrigins,
            block.selectedOriginDeviceIds,
            block.selectedChannelIds,
            block.selectedActionMode,
            block.selectedActionLabels,
            block.selectedGroupingMode
        )
    }
}
