/*
 * Binds one item to the toggle-save callback, giving a no-argument action to invoke later.
 */
package com.prinotra.app.ui.screens.feed

private class FeedListViewToggleSaveAction(
    private val onToggleSave: (NotificationFeedItemUiModel) -> Unit,
    private val item: NotificationFeedItemUiModel
) : () -> Unit {
    override fun invoke() {
        onToggleSave(item)
    }
}
