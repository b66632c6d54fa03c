/*
 * Cleans up on disposal by cancelling the Job that readHideScrollControlsJob returns, and does
 * nothing when that value is null.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class HideScrollControlsDisposable(private val hideScrollControlsJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        readHideScrollControlsJob(hideScrollControlsJob)?.cancel()
    }
}
