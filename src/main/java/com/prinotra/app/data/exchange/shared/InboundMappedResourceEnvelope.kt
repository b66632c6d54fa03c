/*
 * Carries one mapped inbound resource chunk with its sender, capture time, hash, MIME type, chunk
 * indices and bytes.
 */
package com.prinotra.app.data.exchange.shared

/**
 * The generated equals and hashCode compare content by array reference, not by its bytes.
 */
data class InboundMappedResourceEnvelope(
    val payloadType: String,
    val envelopeKey: String,
    val senderDeviceId: String,
    val capturedAtMs: Long,
    val resourceHash: String,
    val mimeType: String?,
    val chunk: Int,
    val lastChunk: Int,
    val byteSize: Int,
    val content: ByteArray,
)
