/*
 * Binds one item to the manual-resend callback, giving a no-argument action to invoke later.
 */
package com.prinotra.app.ui.screens.feed

private class FeedListViewManualResendAction(
    private val onManualResend: (NotificationFeedItemUiModel) -> Unit,
    private val item: NotificationFeedItemUiModel
) : () -> Unit {
    override fun invoke() {
        onManualResend(item)
    }
}
