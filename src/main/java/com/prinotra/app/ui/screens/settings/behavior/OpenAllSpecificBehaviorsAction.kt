package com.prinotra.app.ui.screens.settings.behavior

/**
 * Passes a sentinel key rather than a behavior id to the feed opener.
 */
internal class OpenAllSpecificBehaviorsAction(
    private val onOpenBehaviorInFeed: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Sentinel key: filter the feed by every specific behavior
        onOpenBehaviorInFeed("__all_specific__")
    }
}
