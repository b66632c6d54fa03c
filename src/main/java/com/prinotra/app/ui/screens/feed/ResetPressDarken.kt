/*
 * Animates the press-darken value back to zero over a 120-millisecond tween, suspending until the
 * animation finishes or is cancelled.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun resetPressDarken(pressDarken: Animatable<Float, AnimationVector1D>) {
    pressDarken.animateTo(0f, tween(durationMillis = 120))
}
