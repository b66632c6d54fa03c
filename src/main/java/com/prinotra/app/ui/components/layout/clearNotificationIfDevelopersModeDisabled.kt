/*
 * Suspend helper that drops the selected notification whenever developer mode is off and leaves
 * the selection untouched when it is on.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

/**
 * Clears the selected notification when developer mode is off.
 */
internal suspend fun clearNotificationIfDevelopersModeDisabled(
    developersModeEnabled: MutableState<Boolean>,
    selectedNotification: MutableState<NotificationFeedItemUiModel?>,
) {
    if (!developersModeEnabled.value) {
        selectedNotification.value = null
    }
}
