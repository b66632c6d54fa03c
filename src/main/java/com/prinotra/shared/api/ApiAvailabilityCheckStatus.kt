package com.prinotra.shared.api

/**
 * How a retry/availability probe resolved.
 */
enum class ApiAvailabilityCheckStatus {
    /** Probe was not executed or version was not checked. */
    UNKNOWN,

    /** Service responded with compatible version metadata. */
    AVAILABLE,

    /** Service was not available within the configured retry window. */
    UNAVAILABLE,
}
