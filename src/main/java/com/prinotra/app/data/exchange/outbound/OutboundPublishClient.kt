/*
 * Contract for sending one envelope to the broker; BrokerOutboundPublishClient is its HTTP
 * implementation.
 */
package com.prinotra.app.data.exchange.outbound

import com.prinotra.app.data.exchange.shared.BrokerPublishRequestDto

interface OutboundPublishClient {
    suspend fun publish(request: BrokerPublishRequestDto): OutboundPublishResult
}
