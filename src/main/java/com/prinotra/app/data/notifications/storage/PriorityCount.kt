/*
 * Holds one priority value together with a count for it.
 */
package com.prinotra.app.data.notifications.storage

data class PriorityCount(
  val priority: Int,
  val cnt: Int,
)
