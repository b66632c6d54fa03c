/*
 * Effect result that, on disposal, cancels the job hideControlsJob returns for the held state,
 * skipping cancellation when that is null.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class HideControlsJobDisposable(
    private val hideControlsJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        hideControlsJob(hideControlsJobState)?.cancel()
    }
}
