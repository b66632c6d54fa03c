/*
 * Outcome of parsing a join payload: a request message, a finalize message, network credentials,
 * or the data-free Invalid object.
 */
package com.prinotra.app.data.linking

sealed interface JoinPayloadParseResult {
    data class RequestMessage(val payload: RequestPayload) : JoinPayloadParseResult
    data class FinalizeMessage(val payload: FinalizePayload) : JoinPayloadParseResult
    data class Credentials(val credentials: NetworkCredentials) : JoinPayloadParseResult
    data object Invalid : JoinPayloadParseResult
}
