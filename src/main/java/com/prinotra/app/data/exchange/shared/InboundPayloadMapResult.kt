/*
 * Outcome of mapping an inbound payload: a notification or resource envelope on success, or a
 * rejection for an unsupported version or malformed input.
 */
package com.prinotra.app.data.exchange.shared

sealed interface InboundPayloadMapResult {
    data class NotificationSuccess(val envelope: InboundMappedEnvelope) : InboundPayloadMapResult

    data class ResourceSuccess(val envelope: InboundMappedResourceEnvelope) : InboundPayloadMapResult

    data class UnsupportedVersion(val version: Int?) : InboundPayloadMapResult

    data class Malformed(val reason: String) : InboundPayloadMapResult
}
