/*
 * One poll result: broker items, an optional next page token and per-priority queue counts.
 */
package com.prinotra.app.data.exchange.inbound

import com.prinotra.app.data.exchange.shared.BrokerPollItemDto

data class BrokerPollBatch(
    val items: List<BrokerPollItemDto>,
    val nextPageToken: String?,
    val queueStatsByPriority: Map<Int, Int> = emptyMap(),
)
