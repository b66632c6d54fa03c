/*
 * Clears the category filter by sending an empty list through the feed's onSelectCategories
 * callback.
 */
package com.prinotra.app.ui.screens.feed

internal class ClearCategoriesAction(
    private val params: NotificationFeedContentParams,
) : () -> Unit {
    override fun invoke() {
        params.onSelectCategories(emptyList())
    }
}
