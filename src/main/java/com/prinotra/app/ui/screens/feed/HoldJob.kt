/*
 * Runs the long-press half of a card press: it darkens the card linearly over one second, then
 * marks the press as a long press, vibrates and opens the inline menu.
 */
package com.prinotra.app.ui.screens.feed

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun holdJob(
    pressDarken: Animatable<Float, AnimationVector1D>,
    openedByLongPress: Ref.BooleanRef,
    view: View,
    isInlineMenuExpanded: MutableState<Boolean>
) {
    pressDarken.animateTo(1f, animationSpec = tween(durationMillis = 1000, easing = LinearEasing))
    // This line is reached only if animateTo finishes; a release before one second cancels the
    // coroutine during the animation.
    openedByLongPress.element = true
    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    isInlineMenuExpanded.value = true
}
