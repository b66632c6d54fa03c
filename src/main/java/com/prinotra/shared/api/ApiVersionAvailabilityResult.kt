/*
 * Carries a probe's status and target version, plus an optional server version, reason and
 * message.
 */
package com.prinotra.shared.api

/**
 * Result of a retry/availability probe against service health.
 */
data class ApiVersionAvailabilityResult(
    val status: ApiAvailabilityCheckStatus,
    val targetVersion: String,
    val serverApiVersion: String? = null,
    val reason: ApiAvailabilityReason? = null,
    val message: String? = null,
) {
    /**
     * True only for AVAILABLE; both UNKNOWN and UNAVAILABLE give false.
     */
    val isHealthCheckAvailable: Boolean
        get() = status == ApiAvailabilityCheckStatus.AVAILABLE
}
