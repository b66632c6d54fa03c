/*
 * Nested-scroll hook that acts before child content sees a fling: when the shared filter flag is
 * true and vertical velocity is below -1600, it clears that flag, zeroes the shared drag
 * remainder, and claims all velocity.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.Velocity

internal class FilterCloseFlingConnection(
    private val filterExpandedState: MutableState<Boolean>,
    private val dragRemainderState: MutableState<Float>,
) : NestedScrollConnection {
    // A fast upward fling collapses the expanded filter panel and consumes the whole fling.
    override suspend fun onPreFling(available: Velocity): Velocity =
        if (filterExpandedState.value && available.y < -1_600f) {
            filterExpandedState.value = false
            dragRemainderState.value = 0f
            available
        } else {
            // Any other case passes the whole fling on, e.g. y of -1000, or any fling while the
            // flag is false.
            Velocity.Zero
        }
}
