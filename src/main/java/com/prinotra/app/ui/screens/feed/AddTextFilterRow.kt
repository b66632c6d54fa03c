/*
 * Prepends an empty value and a matching CONTAINS mode to the AND text lists, so both lists stay
 * aligned by index.
 */
package com.prinotra.app.ui.screens.feed

internal class AddTextFilterRow(
    private val params: NotificationFeedContentParams
) : () -> Unit {
    override fun invoke() {
        params.onTextAndFilterValuesChange(listOf("") + params.textAndFilterValues)
        params.onTextAndFilterModesChange(listOf("CONTAINS") + params.textAndFilterModes)
    }
}
