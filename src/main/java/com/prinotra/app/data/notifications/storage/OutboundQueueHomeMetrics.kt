/*
 * Envelope counts per state, with pending split by priority 2, 1 and 0.
 */
package com.prinotra.app.data.notifications.storage

data class OutboundQueueHomeMetrics(
  val acked: Int,
  val inFlight: Int,
  val rejected: Int,
  val pendingPriority2: Int,
  val pendingPriority1: Int,
  val pendingPriority0: Int,
  val failed: Int,
) {
  /**
   * Sum of all seven counts, recomputed on each read.
   */
  val total: Int
    get() = acked + inFlight + rejected + pendingPriority2 + pendingPriority1 + pendingPriority0 + failed
}
