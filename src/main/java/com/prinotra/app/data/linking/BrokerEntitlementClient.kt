/*
 * Fetches or renews a network's entitlement from the broker over HTTPS and turns each outcome into
 * an EntitlementFetchResult. Both suspend methods build a request that passes through
 * BrokerApiVersionSupport's shared headers, then run it as a blocking call on the IO dispatcher.
 * They report every status code and body back to BrokerApiVersionSupport, and only after that do
 * they map the response. A non-2xx status or an unparsable body becomes Error, and a parsed body
 * becomes Success with the expiry and device count. The Gson instance is the only state the calls
 * share.
 */
package com.prinotra.app.data.linking

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.prinotra.app.config.AppProperties
import com.prinotra.app.data.exchange.shared.BrokerApiVersionSupport
import com.prinotra.app.data.exchange.shared.BrokerFallbackInterceptor
import com.prinotra.app.data.network.NetworkFailureMessages
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BrokerEntitlementClient {

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    private val gson = Gson()

    /**
     * A new client is built on every call, with a 10-second connect timeout and 30-second read and
     * write timeouts.
     */
    private fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(BrokerFallbackInterceptor())
        .build()

    suspend fun getActiveEntitlement(networkId: String): EntitlementFetchResult = withContext(Dispatchers.IO) {
        val request = BrokerApiVersionSupport.applyRequestHeaders(
            Request.Builder()
                .url(
                    "https://${AppProperties.Broker.PRIMARY_HOST}" +
                        "/api/${AppProperties.Shared.Api.Broker.PATH_PREFIX}" +
                        "/networks/$networkId/entitlement"
                )
                .get(),
        ).build()

        try {
            newHttpClient().newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // This runs for every status, including failures, because it comes before the
                // success check.
                BrokerApiVersionSupport.observeResponse(response.code, body)
                if (!response.isSuccessful) {
                    return@withContext EntitlementFetchResult.Error(
                        "Broker returned HTTP ${response.code}",
                    )
                }

                // runCatching absorbs Gson parse exceptions. Gson returns null for an empty body,
                // so both cases reach the "Invalid broker response" error.
                val entitlement = runCatching {
                    gson.fromJson(body, ActiveEntitlementEnvelope::class.java)
                }.getOrNull() ?: return@withContext EntitlementFetchResult.Error("Invalid broker response")

                // Missing JSON keys leave the envelope fields null and still produce Success,
                // because neither field is checked.
                EntitlementFetchResult.Success(
                    ActiveEntitlement(
                        expiresAt = entitlement.expiresAt,
                        deviceCount = entitlement.deviceCount,
                    ),
                )
            }
        } catch (e: IOException) {
            // Only IOException, such as connect, timeout or read failures, is turned into a
            // message here.
            EntitlementFetchResult.Error(NetworkFailureMessages.forBroker(e))
        }
    }

    suspend fun renewFreeEntitlement(networkId: String): EntitlementFetchResult = withContext(Dispatchers.IO) {
        // Serialises to {"tier":"FREE"}.
        val json = gson.toJson(mapOf("tier" to "FREE"))
        val body = json.toRequestBody(JSON_MEDIA_TYPE)
        val request = BrokerApiVersionSupport.applyRequestHeaders(
            Request.Builder()
                .url(
                    "https://${AppProperties.Broker.PRIMARY_HOST}" +
                        "/api/${AppProperties.Shared.Api.Broker.PATH_PREFIX}" +
                        "/networks/$networkId/entitlement/renew"
                )
                .post(body),
        ).build()

        try {
            newHttpClient().newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                BrokerApiVersionSupport.observeResponse(response.code, responseBody)
                if (!response.isSuccessful) {
                    // This takes the broker's "message" field when present. For example, a 403
                    // response with {"message":""} or non-JSON text gives "Broker returned HTTP
                    // 403".
                    val message = runCatching {
                        gson.fromJson(responseBody, ErrorEnvelope::class.java)
                    }.getOrNull()?.message.orEmpty()

                    return@withContext EntitlementFetchResult.Error(
                        message.ifBlank { "Broker returned HTTP ${response.code}" },
                    )
                }

                // Parsing works as in getActiveEntitlement: a null or unparsable result becomes an
                // Error.
                val entitlement = runCatching {
                    gson.fromJson(responseBody, ActiveEntitlementEnvelope::class.java)
                }.getOrNull() ?: return@withContext EntitlementFetchResult.Error("Invalid broker response")

                EntitlementFetchResult.Success(
                    ActiveEntitlement(
                        expiresAt = entitlement.expiresAt,
                        deviceCount = entitlement.deviceCount,
                    ),
                )
            }
        } catch (e: IOException) {
            EntitlementFetchResult.Error(NetworkFailureMessages.forBroker(e))
        }
    }

    /**
     * Only the message field of an error body is read.
     */
    private data class ErrorEnvelope(
        val message: String? = null,
    )

    /**
     * These map the snake_case JSON keys to nullable fields, so absent keys stay null.
     */
    private data class ActiveEntitlementEnvelope(
        @SerializedName("expires_at") val expiresAt: Long?,
        @SerializedName("device_count") val deviceCount: Int?,
    )
}
