/*
 * Counts inbound queue items, with pending items keyed by priority and separate received, failed
 * and receiving totals.
 */
package com.prinotra.app.data.notifications.storage

data class InboundQueueHomeMetrics(
    val byPriority: Map<Int, Int>,
    val received: Int = 0,
    val failed: Int = 0,
    val receiving: Int = 0,
) {
    val pendingTotal: Int get() = byPriority.values.sum()
    /**
     * For example, byPriority {1: 2, 2: 3} with received 4 gives pendingTotal 5 and total 9. Both
     * values are recomputed on each read.
     */
    val total: Int get() = pendingTotal + received + failed + receiving
}
