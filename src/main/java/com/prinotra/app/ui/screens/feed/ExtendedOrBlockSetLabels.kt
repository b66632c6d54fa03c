package com.prinotra.app.ui.screens.feed

/**
 * Reducer that sets selectedActionLabels; ExtendedOrBlockSetMode clears it outside "HAS_ACTIONS".
 */
private class ExtendedOrBlockSetLabels(private val labels: List<String>) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) = b.copy(selectedActionLabels = labels)
}
