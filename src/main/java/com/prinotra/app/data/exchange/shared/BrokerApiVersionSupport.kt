/*
 * Tags broker requests with a version header and feeds response statuses into the version holder:
 * a 406 is evaluated as a possible version mismatch, and any 2xx clears a block.
 */
package com.prinotra.app.data.exchange.shared

import com.prinotra.app.config.AppProperties
import com.prinotra.shared.api.ApiVersionNegotiation
import okhttp3.Request

/** Applies Noti API version negotiation headers and records mismatches for broker traffic. */
object BrokerApiVersionSupport {
    private const val HTTP_STATUS_NOT_ACCEPTABLE = 406
    private val HTTP_SUCCESS_RANGE = 200..299

    fun applyRequestHeaders(builder: Request.Builder): Request.Builder =
        builder.header("X-Noti-Api-Version", "1.0")

    fun observeResponse(
        httpStatus: Int,
        body: String?,
    ) {
        // A 406 returns early and never clears a block, even when the evaluation finds no blocking
        // mismatch.
        if (httpStatus == HTTP_STATUS_NOT_ACCEPTABLE) {
            val result =
                ApiVersionNegotiation.evaluateFromHttpError(
                    httpStatus = httpStatus,
                    body = body,
                    targetVersion = "1.0",
                    expectedPathVersion = AppProperties.Shared.Api.Broker.PATH_PREFIX,
                )
            if (result.isSyncBlocked) {
                result.reason?.let { BrokerApiVersionHolder.recordMismatch(it, result.message) }
            }
            return
        }

        // Statuses outside both cases, such as 404 or 500, leave the state as it is.
        if (httpStatus in HTTP_SUCCESS_RANGE) {
            BrokerApiVersionHolder.clearMismatchAfterSuccess()
        }
    }
}
