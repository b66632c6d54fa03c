/*
 * Computes the current scrollbar track fraction for a fixed list state and item count each time it
 * is invoked.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListState
import com.prinotra.app.ui.components.layout.scrollbarTrackFraction

internal class JumpToTopFraction(
    private val listState: LazyListState,
    private val itemCount: Int,
) : () -> Float {
    override fun invoke(): Float =
        scrollbarTrackFraction(
            listState = listState,
            itemCount = itemCount,
        )
}
