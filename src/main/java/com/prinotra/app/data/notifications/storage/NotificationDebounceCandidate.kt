/*
 * Immutable data class carrying a notification id, a duplicate count and a spanMs value.
 */
package com.prinotra.app.data.notifications.storage

data class NotificationDebounceCandidate(
    val notificationId: Long,
    val duplicateCount: Int,
    val spanMs: Long,
)
