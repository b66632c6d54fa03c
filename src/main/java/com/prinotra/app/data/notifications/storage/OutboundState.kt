/*
 * String constants for the state column of outbound envelope rows.
 */
package com.prinotra.app.data.notifications.storage

object OutboundState {
  const val PENDING = "pending"
  const val ACKED = "acked"
  const val REJECTED = "rejected"
  const val FAILED = "failed"
}
