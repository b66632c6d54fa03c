/*
 * Maps a list index to its item's notificationStyle, or "default" when that is null.
 */
package com.prinotra.app.ui.screens.feed

internal class FeedListViewIndexedContentType(
    private val items: List<NotificationFeedItemUiModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return items[index].notificationStyle ?: "default"
    }
}
