/*
 * Carries the outcome of one API version compatibility check, with optional server version, reason
 * and message.
 */
package com.prinotra.shared.api

data class ApiVersionCompatibilityResult(
    val outcome: ApiCompatibilityOutcome,
    val targetVersion: String,
    val serverApiVersion: String? = null,
    val reason: ApiAvailabilityReason? = null,
    val message: String? = null,
) {
    /**
     * Recomputed on every read by passing the nullable reason to ApiVersionNegotiation.
     */
    val isSyncBlocked: Boolean
        get() = ApiVersionNegotiation.isSyncBlocked(reason)
}
