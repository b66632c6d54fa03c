/*
 * Holds notification counts over several time windows and the latest posting time.
 */
package com.prinotra.app.data.notifications.storage

data class NotificationSummaryStats(
    val totalCount: Int,
    val lastHourCount: Int,
    val lastDayCount: Int,
    val lastWeekCount: Int,
    val lastPostedAt: Long?
)
