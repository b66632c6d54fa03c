/*
 * One queued message returned by a broker poll, with an optional priority.
 */
package com.prinotra.app.data.exchange.shared

data class BrokerPollItemDto(
    val envelopeKey: String,
    val senderDeviceId: String,
    val priority: Int? = null,
    val payload: String
)
