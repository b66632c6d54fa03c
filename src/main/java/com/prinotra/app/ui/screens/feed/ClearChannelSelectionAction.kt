/*
 * Clears the channel filter by passing an empty id list to the params callback.
 */
package com.prinotra.app.ui.screens.feed

internal class ClearChannelSelectionAction(
    private val params: NotificationFeedContentParams
) : () -> Unit {
    override fun invoke() {
        params.onSelectChannelIds(emptyList())
    }
}
