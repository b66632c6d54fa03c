/*
 * Builds the key-value maps sent as health and version-rejection bodies for the broker and
 * translator services. The health builders add the apiVersions map on top of basePayload through
 * transitionPayload, then pass the result with serviceVersion to
 * ServiceHealthResponse.withServiceVersion. The rejection builders skip both of those steps.
 * Because buildMap keeps insertion order, keys come out as status, apiVersion,
 * supportedApiVersions, any path fields, then apiVersions.
 */
package com.prinotra.shared.api

import com.prinotra.shared.config.SharedProperties

/**
 * Shared API version metadata for NOTI service health responses.
 */
object ApiHealthResponse {
    /**
     * Takes every version field, including both path prefix fields, from the broker constants in
     * SharedProperties.
     */
    fun broker(
        serviceVersion: String,
        status: String = "ok",
    ): Map<String, Any?> =
        ServiceHealthResponse.withServiceVersion(
            transitionPayload(
                status = status,
                apiVersion = SharedProperties.Api.Broker.CURRENT_VERSION,
                supportedApiVersions = SharedProperties.Api.Broker.SUPPORTED_VERSIONS,
                apiVersions = SharedProperties.Api.Broker.API_VERSIONS,
                apiPathVersion = SharedProperties.Api.Broker.PATH_PREFIX,
                supportedApiPathVersions = SharedProperties.Api.Broker.SUPPORTED_PATH_PREFIXES,
            ),
            serviceVersion,
        )

    /**
     * The apiVersion is the literal "0.1" rather than a constant, and no path arguments are
     * passed, so both path keys are left out of the body.
     */
    fun translator(
        serviceVersion: String,
        status: String = "ok",
    ): Map<String, Any?> =
        ServiceHealthResponse.withServiceVersion(
            transitionPayload(
                status = status,
                apiVersion = "0.1",
                supportedApiVersions = SharedProperties.Api.Translator.SUPPORTED_VERSIONS,
                apiVersions = SharedProperties.Api.Translator.API_VERSIONS,
            ),
            serviceVersion,
        )

    /**
     * Built without basePayload, so the body has no apiVersion key, and it lists ACCEPTED_VERSIONS
     * rather than SUPPORTED_VERSIONS.
     */
    fun translatorRejection(rejectedApiVersion: String): Map<String, Any?> =
        buildMap {
            put("status", "version_incompatible")
            put("supportedApiVersions", SharedProperties.Api.Translator.ACCEPTED_VERSIONS)
            put("rejectedApiVersion", rejectedApiVersion)
        }

    /**
     * Unlike the health builders, this body advertises the accepted lists and carries neither an
     * apiVersions map nor the service version.
     */
    fun brokerRejection(rejectedApiVersion: String): Map<String, Any?> =
        buildMap {
            putAll(
                basePayload(
                    status = "version_incompatible",
                    apiVersion = SharedProperties.Api.Broker.CURRENT_VERSION,
                    supportedApiVersions = SharedProperties.Api.Broker.ACCEPTED_VERSIONS,
                    apiPathVersion = SharedProperties.Api.Broker.PATH_PREFIX,
                    supportedApiPathVersions = SharedProperties.Api.Broker.ACCEPTED_PATH_PREFIXES,
                ),
            )
            put("rejectedApiVersion", rejectedApiVersion)
        }

    private fun transitionPayload(
        status: String,
        apiVersion: String,
        supportedApiVersions: List<String>,
        apiVersions: Map<String, List<String>>,
        apiPathVersion: String? = null,
        supportedApiPathVersions: List<String>? = null,
    ): Map<String, Any?> =
        buildMap {
            putAll(
                basePayload(
                    status = status,
                    apiVersion = apiVersion,
                    supportedApiVersions = supportedApiVersions,
                    apiPathVersion = apiPathVersion,
                    supportedApiPathVersions = supportedApiPathVersions,
                ),
            )
            // Added after the base keys, so it comes last in the map's iteration order.
            put("apiVersions", apiVersions)
        }

    private fun basePayload(
        status: String,
        apiVersion: String,
        supportedApiVersions: List<String>,
        apiPathVersion: String? = null,
        supportedApiPathVersions: List<String>? = null,
    ): Map<String, Any?> =
        buildMap {
            put("status", status)
            put("apiVersion", apiVersion)
            put("supportedApiVersions", supportedApiVersions)
            // A null prefix leaves the key out entirely instead of writing a null value.
            apiPathVersion?.let { put("apiPathVersion", it) }
            // An empty list is treated like null, so the key is left out rather than sent as an
            // empty array.
            if (!supportedApiPathVersions.isNullOrEmpty()) {
                put("supportedApiPathVersions", supportedApiPathVersions)
            }
        }
}
