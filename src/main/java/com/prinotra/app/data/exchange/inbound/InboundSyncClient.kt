/*
 * Suspending client that pulls a page of inbound items for a network and device, then acknowledges
 * each by envelope key.
 */
package com.prinotra.app.data.exchange.inbound

/** 入站专用：拉取与确认。 */
interface InboundSyncClient {
    suspend fun poll(
        networkId: String,
        deviceId: String,
        limit: Int,
        pageToken: String? = null,
    ): BrokerPollBatch

    suspend fun ack(
        networkId: String,
        deviceId: String,
        envelopeKey: String,
    ): InboundAckResult
}
