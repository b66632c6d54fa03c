/*
 * Wraps the feed's visibility filtering as a suspend function. Each call reads the current
 * notification list and state OR blocks and passes them, together with the device id, advanced
 * filters and network id fixed at construction, to filterFeedVisibleNotifications.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinotra.app.data.notifications.rules.SpecificBehaviorFilter
import com.prinotra.app.data.notifications.storage.NotificationRecord
import kotlinx.coroutines.CoroutineScope

private class VisibleNotificationsFilter(
    private val localDeviceId: String,
    private val advancedFilters: List<SpecificBehaviorFilter>,
    private val currentLinkedNetworkId: String,
    private val notifications: State<List<NotificationRecord>>,
    private val stateOrBlocks: MutableState<List<StateOrBlockState>>
) : suspend (CoroutineScope) -> List<NotificationRecord> {
    /**
     * Both state values are read when the function is called, so a later call sees updated blocks.
     * The coroutine scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope): List<NotificationRecord> =
        filterFeedVisibleNotifications(
            notifications.value,
            localDeviceId,
            advancedFilters,
            stateOrBlocks.value,
            currentLinkedNetworkId
        )
}
