/*
 * Binds one rule to a callback; invoking it passes only that rule's id to the open-in-feed
 * handler.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class OpenBehaviorInFeedAction(
    private val onOpenBehaviorInFeed: (String) -> Unit,
    private val rule: SpecificBehaviorRule,
) {
    operator fun invoke() {
        onOpenBehaviorInFeed(rule.id)
    }
}
