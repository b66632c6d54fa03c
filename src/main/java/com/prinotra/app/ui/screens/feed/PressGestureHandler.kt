package com.prinotra.app.ui.screens.feed

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Gathers the state one card needs for press handling and hands it to pressGesture for each
 * gesture in turn.
 */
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
        // Each loop handles one down-to-up gesture; a gesture interrupted mid-way ends and the
        // next down starts fresh.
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
