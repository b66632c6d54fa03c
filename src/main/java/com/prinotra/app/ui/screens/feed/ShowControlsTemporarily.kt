package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the controls again once the given time has passed.
private suspend fun showControlsTemporarily(
    visibleForMs: Long,
    showControls: MutableState<Boolean>
) {
    // Cancelling the coroutine during the delay skips the reset, leaving the controls visible.
    delay(visibleForMs)
    showControls.value = false
}
