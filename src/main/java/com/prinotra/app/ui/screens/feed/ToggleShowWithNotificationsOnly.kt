/*
 * A callback that inverts the show-with-notifications-only flag held in shared state on every
 * call.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class ToggleShowWithNotificationsOnly(
    private val showWithNotificationsOnlyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWithNotificationsOnlyState.value = !showWithNotificationsOnlyState.value
    }
}
