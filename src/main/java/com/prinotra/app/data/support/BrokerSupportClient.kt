/*
 * Sends a support request to the broker's support endpoint as a multipart form on the IO
 * dispatcher and maps the outcome to a SupportSubmitResult. submit builds the form, has
 * BrokerApiVersionSupport add request headers and observe the response, and runs the call on a
 * client from newHttpClient. A non-success status becomes a Failure whose text comes from
 * parseErrorMessage and whose retry flag comes from a fixed set of status codes. An IOException
 * becomes a retryable Failure.
 */
package com.prinotra.app.data.support

import com.google.gson.JsonParser
import com.prinotra.app.config.AppProperties
import com.prinotra.app.data.exchange.shared.BrokerApiVersionSupport
import com.prinotra.app.data.exchange.shared.BrokerFallbackInterceptor
import com.prinotra.app.data.network.NetworkFailureMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

class BrokerSupportClient {
    suspend fun submit(payload: SupportSubmitPayload, screenshotJpeg: ByteArray?): SupportSubmitResult = withContext(Dispatchers.IO) {
        val endpoint = "https://${AppProperties.Broker.PRIMARY_HOST}/api/${AppProperties.Shared.Api.Broker.PATH_PREFIX}/support"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("user_email", payload.userEmail)
            .addFormDataPart("message", payload.message)
            .addFormDataPart("device_id", payload.deviceId)
            .addFormDataPart("app_version", payload.appVersion)
            .addFormDataPart("device_model", payload.deviceModel)
            .addFormDataPart("android_version", payload.androidVersion)
            .apply {
                // A null or blank network ID is left out of the form rather than sent as an empty
                // part.
                payload.networkId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { addFormDataPart("network_id", it) }
                // The screenshot part is added only when bytes are given, and no size check
                // happens here.
                if (screenshotJpeg != null) {
                    addFormDataPart(
                        name = "screenshot",
                        filename = "support-screenshot.jpg",
                        body = screenshotJpeg.toRequestBody("image/jpeg".toMediaType()),
                    )
                }
            }
            .build()
        val request = BrokerApiVersionSupport.applyRequestHeaders(
            Request.Builder()
                .url(endpoint)
                .post(body),
        ).build()
        try {
            // use closes the response even if reading the body or observeResponse throws, and a
            // missing body is read as an empty string.
            newHttpClient().newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                // Each response is passed to observeResponse before it is mapped, whether or not
                // it succeeded.
                BrokerApiVersionSupport.observeResponse(response.code, rawBody)
                if (response.isSuccessful) {
                    SupportSubmitResult.Success
                } else {
                    SupportSubmitResult.Failure(
                        message = parseErrorMessage(response.code, response.message, rawBody),
                        isRetryable = response.code in RETRYABLE_HTTP_CODES,
                    )
                }
            }
        } catch (exception: IOException) {
            // Connection, timeout and read failures are always retryable, unlike HTTP errors
            // outside the retryable set.
            SupportSubmitResult.Failure(
                message = NetworkFailureMessages.forBroker(exception),
                isRetryable = true,
            )
        }
    }

    internal fun parseErrorMessage(
        statusCode: Int,
        statusText: String,
        body: String,
    ): String {
        // runCatching turns malformed JSON, a non-string or JSON-null message into null, so the
        // fallback is used; for example, a 404 with a blank status text gives "Support request
        // failed (404 error)."
        return runCatching {
            val message = JsonParser.parseString(body)
                .takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.get("message")
                ?.asString
            message?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: "Support request failed ($statusCode ${statusText.ifBlank { "error" }})."
    }

    /**
     * Each call builds a new client with these timeouts and a BrokerFallbackInterceptor.
     */
    internal fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(BrokerFallbackInterceptor())
        .build()

    companion object {
        // Any status not in this set, such as 400 or 501, gives a Failure that is not retryable.
        private val RETRYABLE_HTTP_CODES = setOf(408, 429, 500, 502, 503, 504)
    }
}
