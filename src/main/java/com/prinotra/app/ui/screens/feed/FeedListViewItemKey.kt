/*
 * Keys each item by its id alone, and the index argument is ignored.
 */
package com.prinotra.app.ui.screens.feed

internal object FeedListViewItemKey : (Int, NotificationFeedItemUiModel) -> Any {
    override fun invoke(
        index: Int,
        item: NotificationFeedItemUiModel,
    ): Any = item.id
}
