/*
 * Fades the press-darken value back to 0 over 120 ms, undoing the darkening that holdJob starts.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun pressDarkenAnimation(pressDarken: Animatable<Float, AnimationVector1D>) {
    pressDarken.animateTo(0f, animationSpec = tween(durationMillis = 120))
}
