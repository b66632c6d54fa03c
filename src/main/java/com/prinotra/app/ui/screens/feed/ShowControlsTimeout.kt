/*
 * Waits visibleForMs milliseconds, then sets the controls state to false; cancelling during the
 * wait leaves the state unchanged.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.showControlsTimeout(
    visibleForMs: Long,
    showControls: MutableState<Boolean>,
) {
    delay(visibleForMs)
    showControls.value = false
}
