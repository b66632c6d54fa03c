package com.prinotra.app.ui.screens.feed

/**
 * Reducer that replaces the selectedOutboundStates list of a state block wholesale.
 */
private class StateOrBlockSetValues(private val values: List<String>) : (StateOrBlockState) -> StateOrBlockState {
    override fun invoke(b: StateOrBlockState) = b.copy(selectedOutboundStates = values)
}
