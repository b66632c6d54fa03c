/*
 * Asks the broker's primary host for its health JSON and maps it into ApiHealthMetadata. The call
 * runs on Dispatchers.IO with a fresh client that carries the fallback interceptor. A non-2xx
 * status, missing body, unparsable JSON or I/O failure yields null instead of an exception.
 */
package com.prinotra.app.data.exchange.shared

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.prinotra.app.config.AppProperties
import com.prinotra.shared.api.ApiHealthMetadata
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves broker capability metadata from the broker's `/api/health` endpoint.
 */
object BrokerHealthClient {
    /**
     * One Gson instance serves every call, since it keeps no per-request state.
     */
    private val gson: Gson = Gson()

    /**
     * Probes the broker health endpoint and returns the parsed capability metadata when present.
     */
    suspend fun fetchHealthOrNull(): ApiHealthMetadata? = withContext(Dispatchers.IO) {
        // Always targets the primary host; the interceptor swaps in the fallback host only if this
        // attempt throws IOException.
        val url = "https://${AppProperties.Broker.PRIMARY_HOST}/api/health"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        return@withContext try {
            // use closes the response on every path, including the early null returns.
            newHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@use null
                }

                val raw = response.body?.string() ?: return@use null
                // Malformed JSON throws inside runCatching and becomes null; an empty body also
                // parses to null.
                val health = runCatching {
                    gson.fromJson(raw, BrokerHealthResponseDto::class.java)
                }.getOrNull() ?: return@use null

                // Fields are copied one for one, so any key the broker omitted stays null here.
                ApiHealthMetadata(
                    status = health.status,
                    apiVersion = health.apiVersion,
                    supportedApiVersions = health.supportedApiVersions,
                    apiPathVersion = health.apiPathVersion,
                    supportedApiPathVersions = health.supportedApiPathVersions,
                    apiVersions = health.apiVersions
                )
            }
        } catch (_: IOException) {
            // This also catches the fallback attempt's own failure and any timeout.
            null
        }
    }

    /**
     * A new client is built for each probe, so connections are not pooled between calls.
     */
    private fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(BrokerFallbackInterceptor())
        .build()

    /**
     * Gson fills this by reflection, and each JSON key matches its property name.
     */
    private data class BrokerHealthResponseDto(
        val status: String? = null,
        val apiVersion: String? = null,
        @SerializedName("supportedApiVersions")
        val supportedApiVersions: List<String>? = null,
        @SerializedName("apiPathVersion")
        val apiPathVersion: String? = null,
        @SerializedName("supportedApiPathVersions")
        val supportedApiPathVersions: List<String>? = null,
        @SerializedName("apiVersions")
        val apiVersions: Map<String, List<String>>? = null
    )
}
