/*
 * Writes the inverse of the expanded state captured at construction into the shared map under the
 * item's id.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.snapshots.SnapshotStateMap

private class FeedListViewToggleExpanded(
    private val expandedById: SnapshotStateMap<Long, Boolean>,
    private val item: NotificationFeedItemUiModel,
    private val isExpanded: Boolean
) : () -> Unit {
    override fun invoke() {
        // This uses the captured isExpanded, not the map's current value, so calling it twice
        // writes the same value both times.
        expandedById[item.id] = !isExpanded
    }
}
