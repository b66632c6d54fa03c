/*
 * Turns a single chosen priority into a one-element list, or into an empty list when the priority
 * is null.
 */
package com.prinotra.app.ui.screens.feed

internal class PrioritySelectedAction(
    private val params: NotificationFeedContentParams,
) : (Int?) -> Unit {
    override fun invoke(priority: Int?) {
        params.onSelectPriorities(priority?.let { listOf(it) } ?: emptyList())
    }
}
