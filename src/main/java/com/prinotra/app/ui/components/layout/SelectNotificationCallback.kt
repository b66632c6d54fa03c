/*
 * Selects a tapped feed notification, but only while developers mode is on.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

internal class SelectNotificationCallback(
    private val developersModeEnabled: MutableState<Boolean>,
    private val selectedNotification: MutableState<NotificationFeedItemUiModel?>
) : (NotificationFeedItemUiModel) -> Unit {
    override fun invoke(notification: NotificationFeedItemUiModel) {
        // With developers mode off, the call does nothing and leaves any existing selection
        // unchanged.
        if (developersModeEnabled.value) {
            selectedNotification.value = notification
        }
    }
}
