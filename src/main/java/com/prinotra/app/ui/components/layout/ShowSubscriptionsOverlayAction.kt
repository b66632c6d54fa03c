/*
 * Opens the SubscriptionsDonates overlay by setting the shared overlay state when this action is
 * invoked.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ShowSubscriptionsOverlayAction(
    private val overlayDelegate: MutableState<OverlayScreen>,
) : () -> Unit {
    override fun invoke() {
        overlayDelegate.value = OverlayScreen.SubscriptionsDonates
    }
}
