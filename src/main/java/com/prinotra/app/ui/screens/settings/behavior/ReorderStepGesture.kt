/*
 * Handles one press on a reorder control. A quick tap steps once when released. Holding for 400 ms
 * instead triggers a jump with haptic feedback, and the later release then does nothing.
 */
package com.prinotra.app.ui.screens.settings.behavior

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.awaitReorderStepGesture(
    gestureScope: CoroutineScope,
    view: View,
    stepEnabled: Boolean,
    onStep: () -> Unit,
    onJump: () -> Unit
) {
    // The first down is accepted even if another handler already consumed it, and it is then
    // consumed here.
    awaitFirstDown(requireUnconsumed = false).consume()
    var longPressHandled = false
    // Holding past the delay jumps instead of stepping on release.
    val longPressJob = gestureScope.launch {
        delay(400L)
        longPressHandled = true
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onJump()
    }
    val upEvent = waitForUpOrCancellation()
    // Cancelling after release stops a jump that has not fired yet. If the jump already ran, the
    // cancel has no effect.
    longPressJob.cancel()
    // A null upEvent means the gesture was cancelled, so no step happens. A jump that already
    // fired also suppresses the step.
    if (upEvent != null && !longPressHandled && stepEnabled) {
        onStep()
    }
}
