/*
 * Handles a tap on the notifications filter: while locked it never changes the filter, and at most
 * advances a tip counter.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal fun onWithNotificationsClick(
    withNotificationsLocked: Boolean,
    lockedWithNotificationsTip: String?,
    lockedTipSequenceState: MutableState<Int>,
    showWithNotificationsOnlyState: MutableState<Boolean>,
) {
    if (withNotificationsLocked) {
        if (lockedWithNotificationsTip != null) {
            // Incrementing rather than setting a flag gives each repeated tap a distinct value,
            // e.g. 2 then 3.
            lockedTipSequenceState.value += 1
        }
    } else {
        // When unlocked, each tap flips the filter.
        showWithNotificationsOnlyState.value = !showWithNotificationsOnlyState.value
    }
}
