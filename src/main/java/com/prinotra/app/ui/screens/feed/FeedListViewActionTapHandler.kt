/*
 * Binds the item's notificationKey into the tap callback, so callers pass only the action label.
 */
package com.prinotra.app.ui.screens.feed

private class FeedListViewActionTapHandler(
    private val onActionTap: (String, String) -> Unit,
    private val item: NotificationFeedItemUiModel
) : (String) -> Unit {
    override fun invoke(actionLabel: String) {
        onActionTap(item.notificationKey, actionLabel)
    }
}
