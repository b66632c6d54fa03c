/*
 * A callback that launches an animated scroll to the list's first item in the given scope, because
 * animateScrollToItem must run in a coroutine.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ScrollToTop(
    private val dialogScope: CoroutineScope,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        dialogScope.launch {
            listState.animateScrollToItem(0)
        }
    }
}
