/*
 * Sends one envelope to the broker as a JSON POST and sorts the answer into OutboundPublishResult.
 * A success status means Accepted. Statuses in the retryable set, and any IOException, mean
 * RetryableError. Every other status means Rejected. The reason string keeps the status code and
 * up to 200 characters of the body.
 */
package com.prinotra.app.data.exchange.outbound

import com.google.gson.Gson
import com.prinotra.app.data.exchange.shared.BrokerApiVersionSupport
import com.prinotra.app.data.exchange.shared.BrokerHttp
import com.prinotra.app.data.exchange.shared.BrokerPublishRequestDto
import com.prinotra.app.data.network.NetworkFailureMessages
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Publishes one envelope: `POST /api/v1/networks/{networkId}/envelopes`. */
class BrokerOutboundPublishClient : OutboundPublishClient {
    private val gson = Gson()

    override suspend fun publish(request: BrokerPublishRequestDto): OutboundPublishResult =
        withContext(Dispatchers.IO) {
            // The whole request DTO is serialized with Gson as the body; networkId also picks the
            // path.
            val httpRequest = BrokerApiVersionSupport.applyRequestHeaders(
                Request.Builder()
                    .url(BrokerHttp.apiUrl("networks", request.networkId, "envelopes").build())
                    .post(gson.toJson(request).toRequestBody(BrokerHttp.JSON_MEDIA_TYPE))
            ).build()
            try {
                BrokerHttp.newHttpClient().newCall(httpRequest).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    BrokerApiVersionSupport.observeResponse(response.code, body)
                    // The reason starts with "HTTP <code>", which the processor reads to tell a
                    // size rejection (413) from other ones.
                    val reason = "HTTP ${response.code} ${body.take(200)}".trim()
                    when {
                        response.isSuccessful -> OutboundPublishResult.Accepted
                        response.code in RETRYABLE_HTTP_CODES -> OutboundPublishResult.RetryableError(reason)
                        else -> OutboundPublishResult.Rejected(reason)
                    }
                }
            } catch (e: IOException) {
                // Only IOException is turned into a result; other exceptions propagate.
                OutboundPublishResult.RetryableError(NetworkFailureMessages.forBroker(e))
            }
        }

    private companion object {
        // 406 blocks sync through the version holder; the envelope is kept for a later retry.
        val RETRYABLE_HTTP_CODES = setOf(406, 408, 429, 500, 502, 503, 504)
    }
}
