/*
 * Hides the controls after waiting visibleForMs; if the coroutine is cancelled during the delay,
 * visibility stays unchanged.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideControlsAfter(
    visibleForMs: Long,
    showControls: MutableState<Boolean>
) {
    delay(visibleForMs)
    showControls.value = false
}
