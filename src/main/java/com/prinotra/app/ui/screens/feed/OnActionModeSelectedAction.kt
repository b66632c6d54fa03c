/*
 * Sets the action mode, then clears the selected action labels for any mode other than
 * HAS_ACTIONS, including null.
 */
package com.prinotra.app.ui.screens.feed

internal class OnActionModeSelectedAction(
    private val params: NotificationFeedContentParams,
) : (String?) -> Unit {
    override fun invoke(mode: String?) {
        params.onSelectActionMode(mode)
        if (mode != "HAS_ACTIONS") {
            params.onSelectActionLabels(emptyList())
        }
    }
}
