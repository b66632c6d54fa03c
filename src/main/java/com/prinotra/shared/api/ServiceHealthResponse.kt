/*
 * Builds health-check payload maps that carry a formatted serviceVersion under a shared key,
 * either added to a given payload or in a fresh map.
 */
package com.prinotra.shared.api

object ServiceHealthResponse {
    const val COMPONENT_KEY = "component"
    const val SERVICE_VERSION_KEY = "serviceVersion"

    /**
     * Map plus returns a new map, and any existing serviceVersion entry is replaced.
     */
    fun withServiceVersion(
        payload: Map<String, Any?>,
        serviceVersion: String,
    ): Map<String, Any?> = payload + (SERVICE_VERSION_KEY to ServiceVersionLabel.format(serviceVersion))

    fun basic(
        component: String,
        serviceVersion: String,
        status: String = "",
    ): Map<String, Any> =
        mapOf(
            "status" to status,
            COMPONENT_KEY to component,
            SERVICE_VERSION_KEY to ServiceVersionLabel.format(serviceVersion),
        )
}
