package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Drops the highlight for the given item once ten seconds have passed.
private suspend fun removeHighlightAfterDelay(
    targetId: Long,
    state: MutableState<Set<Long>>,
) {
    delay(10_000)
    // Subtracting from the current set keeps other highlights intact; removing an absent id leaves
    // the set unchanged.
    state.value = state.value - targetId
}
