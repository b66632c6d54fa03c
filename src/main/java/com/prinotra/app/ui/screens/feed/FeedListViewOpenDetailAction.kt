/*
 * Binds one item to the open-detail callback, giving a no-argument action to invoke later.
 */
package com.prinotra.app.ui.screens.feed

private class FeedListViewOpenDetailAction(
    private val onOpenDetail: (NotificationFeedItemUiModel) -> Unit,
    private val item: NotificationFeedItemUiModel
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(item)
    }
}
