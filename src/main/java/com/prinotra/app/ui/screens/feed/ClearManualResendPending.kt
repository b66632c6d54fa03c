/*
 * Resets the pending manual-resend item to null when called as a no-argument callback.
 */
package com.prinotra.app.ui.screens.feed

internal class ClearManualResendPending(
    private val pendingManualResend: androidx.compose.runtime.MutableState<NotificationFeedItemUiModel?>,
) : () -> Unit {
    override fun invoke() {
        pendingManualResend.value = null
    }
}
