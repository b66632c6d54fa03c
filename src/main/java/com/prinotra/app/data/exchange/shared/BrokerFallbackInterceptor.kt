/*
 * OkHttp interceptor that sends a request to the fallback host when the first attempt at the
 * primary host fails with an I/O error. If the second attempt also throws, that exception reaches
 * the caller.
 */
package com.prinotra.app.data.exchange.shared

import com.prinotra.app.config.AppProperties
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Shared fallback interceptor for broker requests.
 */
class BrokerFallbackInterceptor : Interceptor {

    /**
     * Retries the configured fallback host when the primary host is unreachable.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.url.host
        // Requests to any other host go through once, with no second attempt.
        if (host != AppProperties.Broker.PRIMARY_HOST) {
            return chain.proceed(request)
        }

        return try {
            chain.proceed(request)
        } catch (_: IOException) {
            // Only the host changes; scheme, port, path, query, headers and body carry over.
            val fallbackUrl = request.url.newBuilder()
                .host(AppProperties.Broker.FALLBACK_HOST)
                .build()
            chain.proceed(
                request.newBuilder()
                    .url(fallbackUrl)
                    .build()
            )
        }
    }
}
