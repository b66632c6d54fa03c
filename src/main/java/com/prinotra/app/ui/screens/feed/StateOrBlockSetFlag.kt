package com.prinotra.app.ui.screens.feed

/**
 * Reducer that sets filterByKeepUntilManual only, leaving the lists untouched.
 */
private class StateOrBlockSetFlag(private val flag: Boolean) : (StateOrBlockState) -> StateOrBlockState {
    override fun invoke(b: StateOrBlockState) = b.copy(filterByKeepUntilManual = flag)
}
