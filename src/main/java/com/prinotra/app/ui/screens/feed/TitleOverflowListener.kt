/*
 * Records whether the title was truncated in its latest layout, but only while the item is
 * collapsed; layouts while it is expanded leave the stored flag unchanged.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class TitleOverflowListener(
    private val effectiveExpanded: Boolean,
    private val titleHasVisualOverflow: MutableState<Boolean>
) : (TextLayoutResult) -> Unit {
    override fun invoke(layoutResult: TextLayoutResult) {
        if (!effectiveExpanded) {
            val hasOverflow = layoutResult.isTextTruncated()
            if (titleHasVisualOverflow.value != hasOverflow) {
                titleHasVisualOverflow.value = hasOverflow
            }
        }
    }
}
