/*
 * Accepts a feed item and does nothing with it.
 */
package com.prinotra.app.ui.screens.feed

internal object FeedListView2 : (NotificationFeedItemUiModel) -> Unit {
    override fun invoke(it: NotificationFeedItemUiModel) {}
}
