package com.prinotra.app.data.exchange.shared

import com.prinotra.app.config.AppProperties
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/** Client and URLs shared by the broker's exchange and registration calls. */
internal object BrokerHttp {
    /**
     * The charset is stated explicitly with the JSON type of every request body.
     */
    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /** Same timeouts and fallback as the other broker clients; a fresh client per call. */
    fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(BrokerFallbackInterceptor())
        .build()

    /** `https://<primary>/api/v1/<segments...>`, each segment URL-encoded. */
    fun apiUrl(vararg segments: String): HttpUrl.Builder =
        "https://${AppProperties.Broker.PRIMARY_HOST}/api/${AppProperties.Shared.Api.Broker.PATH_PREFIX}"
            .toHttpUrl()
            .newBuilder()
            .apply { segments.forEach { addPathSegment(it) } }
}
