/*
 * Rebuilds the extended OR filter blocks from the nine-slot positional lists written by
 * ExtendedOrBlockListSave, turning each saved list back into an ExtendedOrBlockState.
 */
package com.prinotra.app.ui.screens.feed

@Suppress("UNCHECKED_CAST")
internal object ExtendedOrBlockListRestore : (List<List<Any?>>) -> List<ExtendedOrBlockState> {
    override fun invoke(value: List<List<Any?>>): List<ExtendedOrBlockState> {
        // Entries that are not lists are skipped. Slots 0 to 7 are read by index and cast, so an
        // entry with fewer slots, or with a null where a list is expected, throws instead of being
        // skipped.
        val blocks = value.mapNotNull { saved ->
            (saved as? List<*>)?.let { block ->
                ExtendedOrBlockState(
                    selectedAppPackages = block[0] as List<String>,
                    selectedCategories = block[1] as List<String>,
                    selectedPriorities = block[2] as List<Int>,
                    selectedOrigins = block[3] as List<String>,
                    selectedOriginDeviceIds = block[4] as List<String>,
                    selectedChannelIds = block[5] as List<String>,
                    selectedActionMode = block[6] as String?,
                    selectedActionLabels = block[7] as List<String>,
                    // Older saved states may lack the grouping slot.
                    selectedGroupingMode = block.getOrNull(8) as String?
                )
            }
        }
        // When nothing usable is restored, including from an empty saved list, one default block
        // is returned, so the result is never empty.
        return blocks.ifEmpty {
            listOf(ExtendedOrBlockState())
        }
    }
}
