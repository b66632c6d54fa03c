/*
 * Names an envelope by network and key, a pair unique per row.
 */
package com.prinotra.app.data.notifications.storage

data class OutboundEnvelopeRef(
  val networkId: String,
  val envelopeKey: String,
)
