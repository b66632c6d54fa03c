/*
 * Asks the broker how many envelopes an outbound batch may hold. Any transport error, unsuccessful
 * status, unparsable body, missing field or non-positive value gives null instead of a number.
 */
package com.prinotra.app.data.exchange.outbound

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.prinotra.app.data.exchange.shared.BrokerApiVersionSupport
import com.prinotra.app.data.exchange.shared.BrokerHttp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Reads the broker's outbound batch size: `GET /api/v1/capacity`. */
class BrokerCapacityClient {
    private val gson = Gson()

    /** Null on any failure, so the caller keeps its own batch size. */
    suspend fun fetchOutboundBatchSize(): Int? = withContext(Dispatchers.IO) {
        val request = BrokerApiVersionSupport.applyRequestHeaders(
            Request.Builder().url(BrokerHttp.apiUrl("capacity").build()).get()
        ).build()
        try {
            BrokerHttp.newHttpClient().newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                BrokerApiVersionSupport.observeResponse(response.code, body)
                // The response code and body are still passed to the version support above even
                // when the status is unsuccessful.
                if (!response.isSuccessful) return@use null
                // For example, {"outbound_batch_size":0} and {} both give null, while
                // {"outbound_batch_size":25} gives 25.
                runCatching { gson.fromJson(body, CapacityResponse::class.java) }.getOrNull()
                    ?.outboundBatchSize
                    ?.takeIf { it > 0 }
            }
        } catch (_: IOException) {
            null
        }
    }

    private data class CapacityResponse(
        @SerializedName("outbound_batch_size") val outboundBatchSize: Int?,
    )
}
