/*
 * Waits visibleForMs, then hides the controls; if the coroutine is cancelled during the wait, the
 * flag stays unchanged.
 */
package com.prinotra.app.ui.screens.settings.backup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideControlsAfterDelay(
    visibleForMs: Long,
    showControls: MutableState<Boolean>,
) {
    delay(visibleForMs)
    setShowControls(showControls = showControls, value = false)
}
