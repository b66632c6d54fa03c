/*
 * Sends JSON POSTs to the broker on the IO dispatcher and turns each HTTP answer into a
 * BrokerBootstrapResult. Both public methods build a URL with BrokerHttp and a Gson body, then
 * call the one private post. post adds the broker API version headers and lets
 * BrokerApiVersionSupport see the code and body of every answer. It then sorts the outcome: 200
 * means already registered, other 2xx means registered, most 4xx mean rejected, and the rest,
 * including I/O failures, are errors.
 */
package com.prinotra.app.data.linking

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.prinotra.app.data.exchange.shared.BrokerApiVersionSupport
import com.prinotra.app.data.exchange.shared.BrokerHttp
import com.prinotra.app.data.network.NetworkFailureMessages
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Registers a network and this device with the broker (`POST /api/v1/networks`: 201 registered,
 * 200 already registered) and runs the signed smoke check
 * (`POST /api/v1/networks/{networkId}/smoke`). A 4xx answer is a rejection with the broker's
 * `message`; anything else that fails is an error.
 */
class HttpBrokerBootstrapClient : BrokerBootstrapClient {
    private val gson = Gson()

    override suspend fun registerNetwork(request: BrokerRegistrationRequest): BrokerBootstrapResult =
        post(BrokerHttp.apiUrl("networks").build(), gson.toJson(request))

    override suspend fun smokeCheck(
        networkId: String,
        deviceId: String,
        signedEnvelopePayload: String,
    ): BrokerBootstrapResult = post(
        BrokerHttp.apiUrl("networks", networkId, "smoke").build(),
        gson.toJson(mapOf("deviceId" to deviceId, "signedEnvelopePayload" to signedEnvelopePayload)),
    )

    private suspend fun post(url: HttpUrl, json: String): BrokerBootstrapResult = withContext(Dispatchers.IO) {
        val request = BrokerApiVersionSupport.applyRequestHeaders(
            Request.Builder().url(url).post(json.toRequestBody(BrokerHttp.JSON_MEDIA_TYPE))
        ).build()
        try {
            BrokerHttp.newHttpClient().newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // This runs before the code is classified, so the version support sees failing
                // answers as well as successful ones.
                BrokerApiVersionSupport.observeResponse(response.code, body)
                when {
                    // 200 must be tested before isSuccessful, which also covers 200; with the two
                    // swapped, an existing registration would come back as Registered.
                    response.code == 200 -> BrokerBootstrapResult.AlreadyRegistered
                    response.isSuccessful -> BrokerBootstrapResult.Registered
                    // 406, 408 and 429 are left out here, so they end in Error; for example, 429
                    // gives "Broker returned HTTP 429".
                    response.code in 400..499 && response.code !in setOf(406, 408, 429) ->
                        BrokerBootstrapResult.Rejected(
                            runCatching {
                                // A body that is not JSON, is not an object or has no string
                                // message throws inside runCatching and falls back to the code,
                                // e.g. "HTTP 403".
                                JsonParser.parseString(body).asJsonObject.get("message").asString
                            }.getOrNull() ?: "HTTP ${response.code}"
                        )
                    else -> BrokerBootstrapResult.Error("Broker returned HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            // Only IOException becomes a result here; any other exception from the call goes up to
            // the caller.
            BrokerBootstrapResult.Error(NetworkFailureMessages.forBroker(e))
        }
    }
}
