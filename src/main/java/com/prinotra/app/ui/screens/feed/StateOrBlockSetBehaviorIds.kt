package com.prinotra.app.ui.screens.feed

/**
 * Reducer that sets behavior ids without checking selectedBehaviorModes contains "SPECIFIC".
 */
private class StateOrBlockSetBehaviorIds(private val values: List<String>) : (StateOrBlockState) -> StateOrBlockState {
    override fun invoke(b: StateOrBlockState) = b.copy(selectedAppliedBehaviorIds = values)
}
