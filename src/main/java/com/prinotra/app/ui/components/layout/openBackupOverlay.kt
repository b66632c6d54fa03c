/*
 * Opens the backup overlay when a non-zero restore token arrives, clearing any selected
 * notification first.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

/**
 * Opens the backup overlay for a non-zero backup restore token.
 */
internal suspend fun openBackupOverlay(
    requestedBackupRestoreToken: Int,
    selectedNotification: MutableState<NotificationFeedItemUiModel?>,
    overlay: MutableState<OverlayScreen>,
) {
    // Zero means no request: with token 0 the function returns and both states stay unchanged.
    if (requestedBackupRestoreToken == 0) return
    selectedNotification.value = null
    overlay.value = OverlayScreen.Backup
}
