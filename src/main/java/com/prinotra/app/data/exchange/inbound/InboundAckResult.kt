package com.prinotra.app.data.exchange.inbound

/** NotFound means the broker no longer holds the envelope, which settles it as well. */
sealed class InboundAckResult {
    data object Acked : InboundAckResult()

    data object NotFound : InboundAckResult()

    /**
     * Any other HTTP status, or an I/O failure.
     */
    data class RetryableError(val message: String) : InboundAckResult()
}
