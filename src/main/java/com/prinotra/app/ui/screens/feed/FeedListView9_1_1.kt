/*
 * Reports whether the given list is being scrolled right now, read from its LazyListState.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState

internal class FeedListView9_1_1(private val listState: LazyListState) : () -> Boolean {
    override fun invoke(): Boolean {
        return listState.isScrollInProgress
    }
}
