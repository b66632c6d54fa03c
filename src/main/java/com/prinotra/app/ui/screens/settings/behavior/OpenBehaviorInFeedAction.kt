/*
 * Callback that confirms opening a behavior in the feed by clearing the pending confirmation flag
 * and then passing the initial rule's id on.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class OpenBehaviorInFeedAction(
    private val onOpenBehaviorInFeed: (String) -> Unit,
    private val initialRule: SpecificBehaviorRule,
    private val behaviorOpenConfirmationPending: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            // The flag is cleared before the callback runs, so it already reads false while
            // onOpenBehaviorInFeed executes.
            behaviorOpenConfirmationPending.value = false
            onOpenBehaviorInFeed(initialRule.id)
    }

}
