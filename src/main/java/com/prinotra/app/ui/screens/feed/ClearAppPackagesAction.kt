/*
 * Clears the app-package filter by sending an empty list through the feed's onSelectAppPackages
 * callback.
 */
package com.prinotra.app.ui.screens.feed

internal class ClearAppPackagesAction(
    private val params: NotificationFeedContentParams,
) : () -> Unit {
    override fun invoke() {
        params.onSelectAppPackages(emptyList())
    }
}
