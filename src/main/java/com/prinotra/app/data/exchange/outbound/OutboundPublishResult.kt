package com.prinotra.app.data.exchange.outbound

/** Accepted and Rejected are final; RetryableError is tried again after backoff. */
sealed class OutboundPublishResult {
    data object Accepted : OutboundPublishResult()

    data class Rejected(val reason: String) : OutboundPublishResult()

    /**
     * Also carries I/O failures, as a network failure message.
     */
    data class RetryableError(val message: String) : OutboundPublishResult()
}
