/*
 * Turns an (index, item) key function into an index-only one by looking up the item in the
 * captured list.
 */
package com.prinotra.app.ui.screens.feed

internal class FeedListViewIndexedKey(
    private val key: (Int, NotificationFeedItemUiModel) -> Any,
    private val items: List<NotificationFeedItemUiModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
