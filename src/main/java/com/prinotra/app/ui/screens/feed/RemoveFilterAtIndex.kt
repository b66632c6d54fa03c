/*
 * Deletes the AND title clause at index from both the value and mode lists so the pairs stay
 * aligned; values [a, b, c] with index 1 become [a, c].
 */
package com.prinotra.app.ui.screens.feed

internal class RemoveFilterAtIndex(
    private val params: NotificationFeedContentParams,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        val updatedValues = params.titleAndFilterValues.toMutableList().apply { removeAt(index) }
        val updatedModes = params.titleAndFilterModes.toMutableList().apply { removeAt(index) }
        params.onTitleAndFilterValuesChange(updatedValues)
        params.onTitleAndFilterModesChange(updatedModes)
    }
}
