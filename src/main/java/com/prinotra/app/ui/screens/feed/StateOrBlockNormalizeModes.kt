/*
 * Builds one copy of the state block, so the new mode list and the pruned behavior ids are applied
 * together in one step.
 */
package com.prinotra.app.ui.screens.feed

/**
 * Reducer that replaces selectedBehaviorModes and drops behavior ids unless "SPECIFIC" remains.
 */
private class StateOrBlockNormalizeModes(private val normalizedModes: List<String>) : (StateOrBlockState) -> StateOrBlockState {
    override fun invoke(b: StateOrBlockState): StateOrBlockState {
        val modes = normalizedModes
        // Captured before copying so that the existing ids pass through unchanged when "SPECIFIC"
        // is among the new modes.
        val spec = b.selectedAppliedBehaviorIds
        return b.copy(
            selectedBehaviorModes = modes,
            selectedAppliedBehaviorIds = if (!modes.contains("SPECIFIC")) {
                emptyList()
            } else {
                spec
            },
        )
    }
}
