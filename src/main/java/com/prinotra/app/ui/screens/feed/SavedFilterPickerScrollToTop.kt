/*
 * Animates the list back to its first row, launched on the dialog's coroutine scope because the
 * scroll call suspends.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SavedFilterPickerScrollToTop(
    private val dialogScope: CoroutineScope,
    private val listState: LazyListState,
) {
    operator fun invoke() {
        dialogScope.launch { listState.animateScrollToItem(0) }
    }
}
