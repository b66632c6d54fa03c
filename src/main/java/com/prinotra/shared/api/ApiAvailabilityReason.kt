package com.prinotra.shared.api

/**
 * Why a retry/availability probe could not confirm a compatible service.
 */
enum class ApiAvailabilityReason {
    /**
     * Service could not be reached within the probe's retry window.
     */
    UNREACHABLE,
    VERSION_INCOMPATIBLE,
    SERVER_METADATA_MISSING,
}
