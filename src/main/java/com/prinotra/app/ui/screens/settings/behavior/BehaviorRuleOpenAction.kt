/*
 * Returns a click handler that opens the rule's behavior in the feed by its id, unless the screen
 * is editable and has unsaved changes.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal fun behaviorRuleOpenAction(
    behaviorOpenConfirmationPending: MutableState<Boolean>,
    initialRule: SpecificBehaviorRule,
    readOnly: Boolean,
    hasUnsavedChanges: Boolean,
    onOpenBehaviorInFeed: (String) -> Unit
): () -> Unit = {
    if (!readOnly && hasUnsavedChanges) {
        // Only a flag is needed here, since the id to open can be taken from initialRule later.
        behaviorOpenConfirmationPending.value = true
    } else {
        onOpenBehaviorInFeed(initialRule.id)
    }
}
