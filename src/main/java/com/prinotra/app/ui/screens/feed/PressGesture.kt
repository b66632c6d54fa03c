/*
 * Handles one press on a card. With the hold menu enabled, it runs holdJob concurrently in
 * pressScope until release, blinks the icon for the press, then chooses between click and menu.
 * Without the hold menu, only an uncancelled release clicks.
 */
package com.prinotra.app.ui.screens.feed

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.pressGesture(
    enableCardHoldMenu: Boolean,
    onClick: () -> Unit,
    pressScope: CoroutineScope,
    pressDarken: Animatable<Float, AnimationVector1D>,
    isIconInviteBlinking: MutableState<Boolean>,
    view: View,
    isInlineMenuExpanded: MutableState<Boolean>
) {
    awaitFirstDown(requireUnconsumed = true)
    if (enableCardHoldMenu) {
        isIconInviteBlinking.value = true
        // A hold that outlasts the darken animation opens the inline menu instead of clicking.
        val openedByLongPress = Ref.BooleanRef()
        val holdJob = pressScope.launch {
            holdJob(pressDarken, openedByLongPress, view, isInlineMenuExpanded)
        }
        val up = waitForUpOrCancellation()
        holdJob.cancel()
        isIconInviteBlinking.value = false
        // For example, a release at 400 ms leaves the flag false and up non-null, so onClick runs;
        // a release after 1000 ms skips it.
        if (!openedByLongPress.element && up != null) onClick()
        // This is launched rather than awaited, so the fade-back does not delay the next gesture.
        if (pressDarken.value > 0f) pressScope.launch { pressDarkenAnimation(pressDarken) }
    } else if (waitForUpOrCancellation() != null) {
        onClick()
    }
}
