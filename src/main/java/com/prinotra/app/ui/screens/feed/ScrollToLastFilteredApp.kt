/*
 * A callback that launches an animated scroll of a lazy list to the last filtered app in the given
 * scope.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ScrollToLastFilteredApp(
    private val dialogScope: CoroutineScope,
    private val listState: LazyListState,
    private val filteredApps: List<InstalledAppOption>,
) : () -> Unit {
    override fun invoke() {
        dialogScope.launch {
            // coerceAtLeast(0) turns an empty list's index of -1 into 0.
            listState.animateScrollToItem((filteredApps.size - 1).coerceAtLeast(0))
        }
    }
}
