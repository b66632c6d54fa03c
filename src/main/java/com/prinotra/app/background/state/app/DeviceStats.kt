/*
 * Totals and per-window counts for one group of devices; lastPostedAt may be null.
 */
package com.prinotra.app.background.state.app

data class DeviceStats(
    val totalCount: Int,
    val lastHourCount: Int,
    val lastDayCount: Int,
    val lastWeekCount: Int,
    val lastPostedAt: Long?,
)
