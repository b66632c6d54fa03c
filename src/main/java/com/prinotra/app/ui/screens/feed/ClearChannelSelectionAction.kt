package com.prinotra.app.ui.screens.feed

internal class ClearChannelSelectionAction(
    private val params: NotificationFeedContentParams
) {
    /**
     * Passing an empty list deselects every channel.
     */
    operator fun invoke() {
        params.onSelectChannelIds(emptyList())
    }
}
