/*
 * Connects card presses to Compose pointer input and provides a separate press handler for inline
 * action buttons. PressGestureHandler loops awaitEachGesture over pressGesture and passes its
 * constructor state through unchanged. pressGestureHandler repeats the same hold-to-darken logic
 * inline, but it accepts downs that are already consumed, calls onLongPress instead of opening a
 * menu, and fades back with the default animation spec.
 */
package com.prinotra.app.ui.screens.feed

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import kotlinx.coroutines.launch

internal class PressGestureHandler(
    private val enableCardHoldMenu: Boolean,
    private val onClick: () -> Unit,
    private val pressScope: CoroutineScope,
    private val pressDarken: Animatable<Float, AnimationVector1D>,
    private val isIconInviteBlinking: MutableState<Boolean>,
    private val view: View,
    private val isInlineMenuExpanded: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            pressGesture(
                enableCardHoldMenu = enableCardHoldMenu,
                onClick = onClick,
                pressScope = pressScope,
                pressDarken = pressDarken,
                isIconInviteBlinking = isIconInviteBlinking,
                view = view,
                isInlineMenuExpanded = isInlineMenuExpanded
            )
        }
    }
}

/**
 * Pointer input for an inline action button: a tap triggers [onClick], while holding for one
 * second lets the darken animation complete and triggers [onLongPress] instead.
 */
internal suspend fun PointerInputScope.pressGestureHandler(
    pressScope: CoroutineScope,
    view: View,
    pressDarken: Animatable<Float, AnimationVector1D>,
    onLongPress: () -> Unit,
    onClick: () -> Unit
) {
    awaitEachGesture {
        // Unlike pressGesture, requireUnconsumed is false, so a down that an inner element has
        // already consumed still starts the hold.
        awaitFirstDown(requireUnconsumed = false)

        // The darken coroutine sets this flag; it stays false if the job is cancelled before the
        // one-second animation completes.
        var firedLongPress = false
        val darkenJob = pressScope.launch {
            pressDarken.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 1000,
                    easing = LinearEasing
                )
            )
            firedLongPress = true
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onLongPress()
        }

        // Waiting for release suspends this gesture while the darken job runs concurrently in
        // pressScope.
        val upped = waitForUpOrCancellation() != null
        darkenJob.cancel()
        // A cancelled gesture gives upped false, so a click fires only on a real release that
        // comes before the long press has fired.
        if (!firedLongPress && upped) onClick()
        if (pressDarken.value > 0f) {
            pressScope.launch { pressDarken.animateTo(0f) }
        }
    }
}
