/*
 * After ten seconds, removes only this batch's changedIds from the highlighted set; for example,
 * {1,2,3} minus {1,2} leaves {3}.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class HighlightReset(
    private val changedIds: Set<Long>,
    private val highlightedIds: MutableState<Set<Long>>
) {
    suspend operator fun invoke() {
        delay(10_000L)
        highlightedIds.value = highlightedIds.value - changedIds
    }
}
