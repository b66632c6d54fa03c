/*
 * Holds an envelope's optional resource link and its priority value.
 */
package com.prinotra.app.data.notifications.storage

data class OutboundEnvelopeMeta(
  val resourceId: Long?,
  val priority: Int,
)
