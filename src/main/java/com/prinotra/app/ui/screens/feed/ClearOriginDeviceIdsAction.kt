/*
 * Clears the origin-device filter by sending an empty list through the feed's
 * onSelectOriginDeviceIds callback.
 */
package com.prinotra.app.ui.screens.feed

internal class ClearOriginDeviceIdsAction(
    private val params: NotificationFeedContentParams,
) : () -> Unit {
    override fun invoke() {
        params.onSelectOriginDeviceIds(emptyList())
    }
}
