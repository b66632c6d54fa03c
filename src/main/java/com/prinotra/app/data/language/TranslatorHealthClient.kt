package com.prinotra.app.data.language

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
 * Translator health probe against the /api/health endpoint.
 *
 * The primary host is tried first and the fallback host once if the primary
 * yields no usable data.
 */
object TranslatorHealthClient {

    private val gson = Gson()

    /**
     * Connect fails after 10 s, but a slow response can take up to 30 s per host, so a full probe
     * can take about 80 s.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Fetches translator health, trying the primary host first and falling back to the
     * secondary once.
     *
     * @return the health snapshot, or null if both hosts failed / reported no usable data.
     */
    suspend fun fetchHealthOrNull(): ApiHealthMetadata? = withContext(Dispatchers.IO) {
        // The list order sets the priority. The fallback is contacted only when the primary gives
        // null.
        for (host in listOf(
            AppProperties.Translator.PRIMARY_HOST,
            AppProperties.Translator.FALLBACK_HOST,
        )) {
            val snapshot = fetchFromHost(host)
            if (snapshot != null) return@withContext snapshot
        }
        null
    }

    private fun fetchFromHost(host: String): ApiHealthMetadata? {
        val request = Request.Builder()
            .url("https://$host/api/health")
            .get()
            .build()
        return try {
            // use closes the response on every path, including the early null returns from inside
            // the lambda.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                // Malformed JSON yields null instead of throwing, so it triggers the same fallback
                // as a network failure.
                val dto = runCatching { gson.fromJson(body, TranslatorHealthResponseDto::class.java) }
                    .getOrNull() ?: return null
                ApiHealthMetadata(
                    status = dto.status,
                    apiVersion = dto.apiVersion,
                    supportedApiVersions = dto.supportedApiVersions,
                    apiVersions = dto.apiVersions,
                )
            }
        } catch (e: IOException) {
            // Only IOException is treated as host failure. Other exceptions propagate out of
            // fetchHealthOrNull.
            null
        }
    }

    /**
     * Every field is nullable because any of them may be missing from the JSON body.
     */
    private data class TranslatorHealthResponseDto(
        val status: String? = null,
        val apiVersion: String? = null,
        @SerializedName("supportedApiVersions") val supportedApiVersions: List<String>? = null,
        @SerializedName("apiVersions") val apiVersions: Map<String, List<String>>? = null
    )
}
