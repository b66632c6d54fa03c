/*
 * Inverts the shared show-with-notifications-only flag on each call, so two calls restore the
 * original value.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleShowWithNotificationsOnly(
    private val showWithNotificationsOnly: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val state = showWithNotificationsOnly
        state.value = state.value.not()
    }
}
