/*
 * Supplies the list's scrollbar track fraction, computed by scrollbarTrackFraction from the list
 * state and an item count fixed when the object is created.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState
import com.prinotra.app.ui.components.layout.scrollbarTrackFraction

internal class FeedListViewJumpToBottom1_1_1(private val listState: LazyListState, private val itemCount: Int) : () -> Float {
    override fun invoke(): Float {
        return scrollbarTrackFraction(listState = listState, itemCount = itemCount)
    }
}
