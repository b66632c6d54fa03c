/*
 * Request body for publishing one message to a broker network.
 */
package com.prinotra.app.data.exchange.shared

data class BrokerPublishRequestDto(
    val networkId: String,
    val deviceId: String,
    val envelopeKey: String,
    val priority: Int,
    val payload: String
)
