/*
 * Waits visibleForMs milliseconds, then hides the scroll controls; if the coroutine is cancelled
 * during the wait, they stay shown.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showScrollControlsTemporarily(
    visibleForMs: Long,
    showScrollControlsState: MutableState<Boolean>,
) {
    delay(visibleForMs)
    showScrollControlsState.value = false
}
