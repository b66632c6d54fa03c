/*
 * Holds one chunk of a resource's bytes, with its envelope key, source device, capture time, hash
 * and chunk position.
 */
package com.prinotra.app.data.exchange

data class ExchangeResourcePayloadV1(
    val version: Int = 1,
    val type: String = "resource",
    val envelopeKey: String,
    val sourceDeviceId: String,
    val capturedAtMs: Long,
    val resourceHash: String,
    val mimeType: String?,
    val chunk: Int,
    val lastChunk: Int,
    val byteSize: Int,
    val content: ByteArray
)
