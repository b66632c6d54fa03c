/*
 * Sets the captured NotificationFeedItemUiModel state to null, so anything reading that state sees
 * no selected item.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

internal class ClearSelectedNotification(
    private val selectedNotification: MutableState<NotificationFeedItemUiModel?>,
) : () -> Unit {
    override fun invoke() {
        selectedNotification.value = null
    }
}
