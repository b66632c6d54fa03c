package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

/**
 * Replaces the shown notification with a newer model, but never opens a selection when none is
 * shown.
 */
internal class ToggleSelectedNotificationCallback(
    private val selectedNotification: MutableState<NotificationFeedItemUiModel?>
) : (NotificationFeedItemUiModel?) -> Unit {
    override fun invoke(model: NotificationFeedItemUiModel?) {
        // Only refreshes a selection that is already shown; a null model keeps the current one.
        if (selectedNotification.value != null) {
            val state = selectedNotification
            state.value =
                if (model == null) {
                    state.value
                } else {
                    model
                }
        }
    }
}
