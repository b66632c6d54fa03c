/*
 * A DisposableEffect result that, on disposal, cancels the Job held in the shared state at that
 * moment and skips a null one.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class HideControlsJobDisposable(
    private val hideControlsJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        hideControlsJobState.value?.cancel()
    }
}
