/*
 * Reducer that sets selectedActionMode and keeps selectedActionLabels only when the new mode
 * equals "HAS_ACTIONS".
 */
package com.prinotra.app.ui.screens.feed

private class ExtendedOrBlockSetMode(private val mode: String) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) =
        if (mode == "HAS_ACTIONS") {
            b.copy(selectedActionMode = mode)
        } else {
            // The comparison is exact and case-sensitive, so "has_actions" also clears the labels.
            b.copy(selectedActionMode = mode, selectedActionLabels = emptyList())
        }
}
