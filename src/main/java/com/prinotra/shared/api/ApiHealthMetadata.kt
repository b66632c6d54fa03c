package com.prinotra.shared.api

/**
 * API version metadata advertised by NOTI-owned services.
 */
data class ApiHealthMetadata(
    val status: String? = null,
    val apiVersion: String? = null,
    val supportedApiVersions: List<String>? = null,
    /** Single major URI prefix, e.g. v0; see [supportedApiPathVersions]. */
    val apiPathVersion: String? = null,
    /** Accepted URI prefixes, e.g. ["v0","v1"]; may be null or empty. */
    val supportedApiPathVersions: List<String>? = null,
    /** Optional map major → minor list, e.g. { "0": ["0","1"], "1": ["0"] } */
    val apiVersions: Map<String, List<String>>? = null,
)
