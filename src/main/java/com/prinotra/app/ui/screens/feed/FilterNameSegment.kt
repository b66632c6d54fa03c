/*
 * Pairs a name segment's kind with its text and reports whether that kind is required.
 */
package com.prinotra.app.ui.screens.feed

internal data class FilterNameSegment(
    val kind: FilterNameSegmentKind,
    val text: String
) {
    val required: Boolean
        get() = when (kind) {
            FilterNameSegmentKind.TITLE,
            FilterNameSegmentKind.APP,
            FilterNameSegmentKind.CATEGORY,
            FilterNameSegmentKind.ORIGIN -> true
            FilterNameSegmentKind.BODY,
            FilterNameSegmentKind.ACTIONS,
            FilterNameSegmentKind.PRIORITY,
            FilterNameSegmentKind.CHANNEL -> false
        }
}
