/*
 * Binds one item to the create-maximal-filter callback, giving a no-argument action to invoke
 * later.
 */
package com.prinotra.app.ui.screens.feed

private class FeedListViewCreateMaximalFilterAction(
    private val onCreateMaximalFilter: (NotificationFeedItemUiModel) -> Unit,
    private val item: NotificationFeedItemUiModel
) : () -> Unit {
    override fun invoke() {
        onCreateMaximalFilter(item)
    }
}
