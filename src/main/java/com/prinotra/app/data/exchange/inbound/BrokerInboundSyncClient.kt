/*
 * Speaks the broker's inbound HTTP endpoints for one device: paging through pending envelopes and
 * acknowledging them one at a time. Both calls run on the IO dispatcher and attach the shared
 * version headers. Each call passes every response's code and body to the version support before
 * judging success. poll throws on transport or HTTP failure. ack folds failures into
 * InboundAckResult values.
 */
package com.prinotra.app.data.exchange.inbound

import com.google.gson.Gson
import com.prinotra.app.data.exchange.shared.BrokerApiVersionSupport
import com.prinotra.app.data.exchange.shared.BrokerHttp
import com.prinotra.app.data.network.NetworkFailureMessages
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Poll: `GET /api/v1/networks/{networkId}/envelopes?deviceId=&limit=&pageToken=` answering a
 * [BrokerPollBatch]; ack: `POST /api/v1/networks/{networkId}/envelopes/{envelopeKey}/ack?deviceId=`.
 */
class BrokerInboundSyncClient : InboundSyncClient {
    private val gson = Gson()

    /** Throws IOException on a failed poll, so the worker retries the tick. */
    override suspend fun poll(
        networkId: String,
        deviceId: String,
        limit: Int,
        pageToken: String?,
    ): BrokerPollBatch = withContext(Dispatchers.IO) {
        // With networkId "n1", deviceId "d1", limit 50 and no token, this builds
        // …/networks/n1/envelopes?deviceId=d1&limit=50. The pageToken parameter is added only when
        // a token is given.
        val url = BrokerHttp.apiUrl("networks", networkId, "envelopes")
            .addQueryParameter("deviceId", deviceId)
            .addQueryParameter("limit", limit.toString())
            .apply { pageToken?.let { addQueryParameter("pageToken", it) } }
            .build()
        val request = BrokerApiVersionSupport.applyRequestHeaders(Request.Builder().url(url).get()).build()
        // use closes the response, and its body, on every path including the throws below.
        BrokerHttp.newHttpClient().newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // Runs before the success check, so error responses also reach the version support.
            BrokerApiVersionSupport.observeResponse(response.code, body)
            // IOExceptions from execute() are not caught here either; they reach the caller just
            // like this one.
            if (!response.isSuccessful) throw IOException("Broker poll failed: HTTP ${response.code}")
            // Gson returns null for an empty body, which here becomes an IOException.
            val batch = gson.fromJson(body, BrokerPollBatch::class.java)
                ?: throw IOException("Broker poll returned no body")
            // Gson leaves absent fields null even where Kotlin says otherwise.
            @Suppress("SENSELESS_COMPARISON")
            BrokerPollBatch(
                items = if (batch.items == null) emptyList() else batch.items,
                nextPageToken = batch.nextPageToken,
                queueStatsByPriority = if (batch.queueStatsByPriority == null) emptyMap() else batch.queueStatsByPriority,
            )
        }
    }

    override suspend fun ack(
        networkId: String,
        deviceId: String,
        envelopeKey: String,
    ): InboundAckResult = withContext(Dispatchers.IO) {
        val url = BrokerHttp.apiUrl("networks", networkId, "envelopes", envelopeKey, "ack")
            .addQueryParameter("deviceId", deviceId)
            .build()
        // The ack carries an empty body with no content type; everything it needs is in the path
        // and query.
        val request = BrokerApiVersionSupport.applyRequestHeaders(
            Request.Builder().url(url).post(ByteArray(0).toRequestBody(null))
        ).build()
        // Only IOException is caught; any other exception from the call propagates to the caller.
        try {
            BrokerHttp.newHttpClient().newCall(request).execute().use { response ->
                BrokerApiVersionSupport.observeResponse(response.code, response.body?.string())
                when {
                    response.isSuccessful -> InboundAckResult.Acked
                    // A missing envelope counts as settled (see InboundAckResult), not as an
                    // error.
                    response.code == 404 -> InboundAckResult.NotFound
                    else -> InboundAckResult.RetryableError("HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            // Transport failures become retryable, with a message built by the shared network
            // failure wording.
            InboundAckResult.RetryableError(NetworkFailureMessages.forBroker(e))
        }
    }
}
