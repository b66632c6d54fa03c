/*
 * Records whether the collapsed link text is truncated; expanded layouts leave the last stored
 * value untouched.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

private class LinkOverflowMeasure(
    private val effectiveExpanded: Boolean,
    private val linkHasVisualOverflow: MutableState<Boolean>
) : (TextLayoutResult) -> Unit {
    override fun invoke(layout: TextLayoutResult) {
        if (!effectiveExpanded) {
            val truncated = layout.isTextTruncated()
            // Writes only when the value differs, so an unchanged result causes no state change.
            if (linkHasVisualOverflow.value != truncated) linkHasVisualOverflow.value = truncated
        }
    }
}
