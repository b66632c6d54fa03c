/*
 * Blanks one AND title value in a copy of the list and reports it; index must be in range, and
 * modes stay unchanged.
 */
package com.prinotra.app.ui.screens.feed

internal class ClearValueAtIndex(
    private val params: NotificationFeedContentParams,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        val updated = params.titleAndFilterValues.toMutableList().apply { this[index] = "" }
        params.onTitleAndFilterValuesChange(updated)
    }
}
