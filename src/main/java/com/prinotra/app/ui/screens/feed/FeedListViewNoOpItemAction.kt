/*
 * An item callback that ignores its item and does nothing.
 */
package com.prinotra.app.ui.screens.feed

private object FeedListViewNoOpItemAction : (NotificationFeedItemUiModel) -> Unit {
    override fun invoke(item: NotificationFeedItemUiModel) = Unit
}
