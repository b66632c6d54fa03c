package com.prinotra.app.data.language

import com.prinotra.shared.api.ApiVersionNegotiation
import okhttp3.Request

/** Non-blocking API version assessment for translator requests; never enqueues sync. */
internal object TranslatorApiVersionSupport {
    private const val HTTP_STATUS_NOT_ACCEPTABLE = 406
    private val HTTP_SUCCESS_RANGE = 200..299

    /** Attaches the app API version header to a translator request. */
    fun applyRequestHeaders(builder: Request.Builder): Request.Builder =
        builder.header("X-Noti-Api-Version", "1.1")

    /** Processes translator responses without changing existing translation result semantics. */
    fun observeResponse(httpStatus: Int, body: String?) {
        // Only a 406 is assessed; any other failure status falls through both branches and leaves
        // the recorded mismatch state untouched.
        if (httpStatus == HTTP_STATUS_NOT_ACCEPTABLE) {
            val assessment = ApiVersionNegotiation.evaluateFromHttpError(
                httpStatus,
                body,
                "1.1",
                "",
                "Translator",
            )
            val blockingReason = assessment.reason
            // A mismatch is recorded only when the assessment blocks sync and supplies a reason.
            if (assessment.isSyncBlocked && blockingReason != null) {
                TranslatorApiVersionHolder.recordMismatch(blockingReason, assessment.message)
            }
            // Returning here keeps a 406 from reaching the success branch below.
            return
        }
        if (httpStatus in HTTP_SUCCESS_RANGE) {
            // Any 2xx response clears a previously recorded mismatch.
            TranslatorApiVersionHolder.clearMismatchAfterSuccess()
        }
    }
}
