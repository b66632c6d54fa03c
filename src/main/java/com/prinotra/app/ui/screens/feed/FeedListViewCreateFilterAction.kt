/*
 * Binds one item to the create-filter callback, giving a no-argument action to invoke later.
 */
package com.prinotra.app.ui.screens.feed

private class FeedListViewCreateFilterAction(
    private val onCreateFilter: (NotificationFeedItemUiModel) -> Unit,
    private val item: NotificationFeedItemUiModel
) : () -> Unit {
    override fun invoke() {
        onCreateFilter(item)
    }
}
