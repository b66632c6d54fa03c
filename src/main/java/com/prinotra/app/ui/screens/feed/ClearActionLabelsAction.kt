/*
 * Clears the action-label filter by sending an empty selection through the feed's
 * onSelectActionLabels callback.
 */
package com.prinotra.app.ui.screens.feed

internal class ClearActionLabelsAction(
    private val params: NotificationFeedContentParams,
) : () -> Unit {
    override fun invoke() {
        params.onSelectActionLabels(emptyList())
    }
}
