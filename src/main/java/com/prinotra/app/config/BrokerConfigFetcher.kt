/*
 * Fetches the broker's config over HTTPS on the IO dispatcher and parses it into a
 * BrokerConfigResponse. It returns null on an IOException, a non-success status or a body that
 * does not parse. Version headers are added to each request, and every response body is passed to
 * BrokerApiVersionSupport.observeResponse before the status check, even when the status is a
 * failure.
 */
package com.prinotra.app.config

import com.google.gson.Gson
import com.prinotra.app.data.exchange.shared.BrokerApiVersionSupport
import com.prinotra.app.data.exchange.shared.BrokerFallbackInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal object BrokerConfigFetcher {
    private val gson = Gson()

    private fun newHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(BrokerFallbackInterceptor())
            .build()
    }

    suspend fun fetchConfigOrNull(): BrokerConfigResponse? = withContext(Dispatchers.IO) {
        val baseUrl = "https://${AppProperties.Broker.PRIMARY_HOST}/api"
        val url = "$baseUrl/${AppProperties.Shared.Api.Broker.PATH_PREFIX}/config"
        val request = BrokerApiVersionSupport.applyRequestHeaders(
            Request.Builder().url(url)
        ).build()

        return@withContext try {
            // A new client is built on each call. The use block closes the response on every path,
            // including the early null return.
            newHttpClient().newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                BrokerApiVersionSupport.observeResponse(
                    httpStatus = response.code,
                    body = rawBody
                )
                if (!response.isSuccessful) {
                    return@use null
                }
                // Malformed JSON becomes null instead of an exception, and Gson also yields null
                // for an empty body.
                runCatching {
                    gson.fromJson(rawBody, BrokerConfigResponse::class.java)
                }.getOrNull()
            }
        } catch (_: IOException) {
            null
        }
    }

}
