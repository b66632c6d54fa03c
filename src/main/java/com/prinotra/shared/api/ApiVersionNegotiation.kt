/*
 * Decides whether a client's target API version can be used against a broker or a translator. It
 * works from health metadata, or from the body of an HTTP error. The availability checks return
 * AVAILABLE or UNAVAILABLE with a reason. toCompatibilityResult then maps that to COMPATIBLE,
 * VERSION_MISMATCH or INCONCLUSIVE. Versions and path prefixes come from two sources, the
 * apiVersions map and the supported* lists, which are trimmed and merged. A 406 body is read by
 * the small SimpleJson reader into the same metadata type, so it goes through the same checks; no
 * state is kept between calls.
 */
package com.prinotra.shared.api

object ApiVersionNegotiation {
    const val HTTP_STATUS_NOT_ACCEPTABLE = 406

    /**
     * Only VERSION_INCOMPATIBLE and SERVER_METADATA_MISSING block; UNREACHABLE and null do not, so
     * toCompatibilityResult turns those into INCONCLUSIVE rather than VERSION_MISMATCH.
     */
    fun isSyncBlocked(reason: ApiAvailabilityReason?): Boolean =
        reason == ApiAvailabilityReason.VERSION_INCOMPATIBLE ||
            reason == ApiAvailabilityReason.SERVER_METADATA_MISSING

    /**
     * serviceLabel reaches only the fallback text of an inconclusive result, because the broker
     * check writes its own messages with "Broker" in them.
     */
    fun evaluateFromHealth(
        targetVersion: String,
        expectedPathVersion: String,
        health: ApiHealthMetadata?,
        serviceLabel: String = "Broker",
    ): ApiVersionCompatibilityResult {
        val availability = evaluateBrokerTargetAvailability(
            targetVersion = targetVersion,
            expectedPathVersion = expectedPathVersion,
            health = health,
        )
        return availability.toCompatibilityResult(serviceLabel)
    }

    /**
     * Unlike the broker path, the translator check has no path-prefix step and looks only at
     * advertised versions.
     */
    fun evaluateTranslatorFromHealth(
        targetVersion: String,
        health: ApiHealthMetadata?,
    ): ApiVersionCompatibilityResult {
        val availability = evaluateTranslatorTargetAvailability(
            targetVersion = targetVersion,
            health = health,
        )
        return availability.toCompatibilityResult("Translator")
    }

    fun evaluateFromHttpError(
        httpStatus: Int,
        body: String?,
        targetVersion: String,
        expectedPathVersion: String,
        serviceLabel: String = "Broker",
    ): ApiVersionCompatibilityResult {
        // Any status other than 406 is not treated as proof of a version problem, so it gives
        // INCONCLUSIVE with reason UNREACHABLE, e.g. 500 gives "HTTP 500 from Broker".
        if (httpStatus != HTTP_STATUS_NOT_ACCEPTABLE) {
            return inconclusive(targetVersion, "HTTP $httpStatus from $serviceLabel")
        }

        // Null when the body is blank, is not a brace-wrapped object, or parsing throws.
        val metadata = parseMismatchBody(body)
        if (metadata != null) {
            // The parsed body runs through the normal health checks, so a COMPATIBLE or mismatch
            // result from it is returned unchanged.
            val fromHealth = evaluateFromHealth(
                targetVersion = targetVersion,
                expectedPathVersion = expectedPathVersion,
                health = metadata,
                serviceLabel = serviceLabel,
            )
            // A 406 is a definite rejection, so an inconclusive health evaluation becomes a mismatch.
            if (fromHealth.outcome == ApiCompatibilityOutcome.INCONCLUSIVE) {
                return fromHealth.copy(
                    outcome = ApiCompatibilityOutcome.VERSION_MISMATCH,
                    reason = ApiAvailabilityReason.VERSION_INCOMPATIBLE,
                    message = mismatchMessage(
                        serviceLabel = serviceLabel,
                        targetVersion = targetVersion,
                        serverApiVersion = metadata.apiVersion,
                        supported = metadata.supportedApiVersions.normalizedStrings(),
                    ),
                )
            }
            return fromHealth
        }

        // With no readable body the 406 alone is enough to report a mismatch.
        return ApiVersionCompatibilityResult(
            outcome = ApiCompatibilityOutcome.VERSION_MISMATCH,
            targetVersion = targetVersion,
            reason = ApiAvailabilityReason.VERSION_INCOMPATIBLE,
            message = "$serviceLabel rejected API version $targetVersion (HTTP $HTTP_STATUS_NOT_ACCEPTABLE).",
        )
    }

    /**
     * The checks run in a fixed order: reachability, path prefix, presence of version metadata,
     * then target membership. The first failure wins, so a path mismatch is reported as
     * VERSION_INCOMPATIBLE even when no versions are advertised at all.
     */
    fun evaluateBrokerTargetAvailability(
        targetVersion: String,
        expectedPathVersion: String,
        health: ApiHealthMetadata?,
    ): ApiVersionAvailabilityResult {
        if (health == null) {
            return unavailable(
                targetVersion = targetVersion,
                serverApiVersion = null,
                reason = ApiAvailabilityReason.UNREACHABLE,
                message = "Broker unreachable.",
            )
        }

        // A blank server version is turned into null in every result through takeIf.
        val serverApiVersion = health.apiVersion?.trim().orEmpty()

        if (!isPathAvailable(expectedPathVersion, health)) {
            // The message lists the merged advertised prefixes, falls back to the single
            // apiPathVersion when there are none, and shows "none" when that is blank too.
            val advertisedPaths = advertisedPathPrefixes(health)
            return unavailable(
                targetVersion = targetVersion,
                serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
                reason = ApiAvailabilityReason.VERSION_INCOMPATIBLE,
                message = "Required broker API path $expectedPathVersion is not available " +
                    "(supported paths=${advertisedPaths.takeIf { it.isNotEmpty() }?.joinToString() ?: health.apiPathVersion.orEmpty().ifBlank { "none" }}).",
            )
        }

        val supported = advertisedVersions(health)
        // An empty merged list gives SERVER_METADATA_MISSING, which isSyncBlocked treats as
        // blocking, so a silent server is a mismatch rather than inconclusive.
        if (supported.isEmpty()) {
            return unavailable(
                targetVersion = targetVersion,
                serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
                reason = ApiAvailabilityReason.SERVER_METADATA_MISSING,
                message = "Broker did not advertise apiVersions or supportedApiVersions; cannot verify target API $targetVersion.",
            )
        }

        // Matching is by exact string and the target is not trimmed, so "2.0 " does not match
        // "2.0".
        if (!isTargetVersionSupported(targetVersion, health)) {
            return unavailable(
                targetVersion = targetVersion,
                serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
                reason = ApiAvailabilityReason.VERSION_INCOMPATIBLE,
                message = mismatchMessage(
                    serviceLabel = "Broker",
                    targetVersion = targetVersion,
                    serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
                    supported = supported,
                ),
            )
        }

        return ApiVersionAvailabilityResult(
            status = ApiAvailabilityCheckStatus.AVAILABLE,
            targetVersion = targetVersion,
            serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Follows the same steps and outcomes as the broker check, minus the path step.
     */
    fun evaluateTranslatorTargetAvailability(
        targetVersion: String,
        health: ApiHealthMetadata?,
    ): ApiVersionAvailabilityResult {
        if (health == null) {
            return unavailable(
                targetVersion = targetVersion,
                serverApiVersion = null,
                reason = ApiAvailabilityReason.UNREACHABLE,
                message = "Translator unreachable.",
            )
        }

        val serverApiVersion = health.apiVersion?.trim().orEmpty()
        val supported = advertisedVersions(health)
        if (supported.isEmpty()) {
            return unavailable(
                targetVersion = targetVersion,
                serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
                reason = ApiAvailabilityReason.SERVER_METADATA_MISSING,
                message = "Translator did not advertise apiVersions or supportedApiVersions; cannot verify target API $targetVersion.",
            )
        }

        if (!isTargetVersionSupported(targetVersion, health)) {
            return unavailable(
                targetVersion = targetVersion,
                serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
                reason = ApiAvailabilityReason.VERSION_INCOMPATIBLE,
                message = mismatchMessage(
                    serviceLabel = "Translator",
                    targetVersion = targetVersion,
                    serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
                    supported = supported,
                ),
            )
        }

        return ApiVersionAvailabilityResult(
            status = ApiAvailabilityCheckStatus.AVAILABLE,
            targetVersion = targetVersion,
            serverApiVersion = serverApiVersion.takeIf { it.isNotBlank() },
        )
    }

    /**
     * runCatching is inline, so the return null inside it exits this function directly. Any
     * exception from reading the body becomes null through getOrNull. For example,
     * {"apiVersion":"2.0","supportedApiVersions":["2.0","3.0"]} gives apiVersion "2.0" and
     * supportedApiVersions [2.0, 3.0]. apiVersions is left at its constructor default here.
     */
    fun parseMismatchBody(body: String?): ApiHealthMetadata? {
        if (body.isNullOrBlank()) return null
        return runCatching {
            val json = SimpleJson.readObject(body) ?: return null
            ApiHealthMetadata(
                status = json["status"]?.trim()?.trim('"'),
                apiVersion = json["apiVersion"]?.trim()?.trim('"'),
                supportedApiVersions = SimpleJson.readStringList(json["supportedApiVersions"]),
                apiPathVersion = json["apiPathVersion"]?.trim()?.trim('"'),
                supportedApiPathVersions = SimpleJson.readStringList(json["supportedApiPathVersions"]),
            )
        }.getOrNull()
    }

    /**
     * A forward version from the apiVersions map is enough on its own. Otherwise the trimmed
     * supportedApiVersions list decides, and an empty list means false.
     */
    internal fun isTargetVersionSupported(
        targetVersion: String,
        health: ApiHealthMetadata,
    ): Boolean {
        val forwardVersions = forwardVersions(health)
        if (forwardVersions.isNotEmpty() && targetVersion in forwardVersions) return true
        val supported = health.supportedApiVersions.normalizedStrings()
        return supported.isNotEmpty() && targetVersion in supported
    }

    /**
     * An empty list always gives false, so a server that lists nothing never supports a target.
     */
    internal fun isTargetVersionSupported(
        targetVersion: String,
        supportedVersions: List<String>,
    ): Boolean = supportedVersions.isNotEmpty() && targetVersion in supportedVersions

    /**
     * A supportedApiPathVersions list, when present, decides alone. If there is no such list, only
     * apiPathVersion is compared. For example, apiVersions keys {"1"} give the forward prefix v1;
     * with expected "v2", no path list and a null apiPathVersion, the result is still true.
     */
    internal fun isPathAvailable(
        expectedPathVersion: String,
        health: ApiHealthMetadata,
    ): Boolean {
        val forwardPaths = forwardPathPrefixes(health)
        if (forwardPaths.isNotEmpty() && expectedPathVersion in forwardPaths) return true
        val supportedPaths = health.supportedApiPathVersions.normalizedStrings()
        if (supportedPaths.isNotEmpty()) return expectedPathVersion in supportedPaths
        // Without any advertised path, a missing apiPathVersion is treated as compatible.
        val current = health.apiPathVersion?.trim().orEmpty()
        return current.isEmpty() || current == expectedPathVersion
    }

    /**
     * distinct keeps the first occurrence, with forward entries first. For example, forward [1.0]
     * and supported [1.0, 2.0] give [1.0, 2.0].
     */
    internal fun advertisedVersions(health: ApiHealthMetadata): List<String> {
        val forward = forwardVersions(health)
        val supported = health.supportedApiVersions.normalizedStrings()
        return (forward + supported).distinct()
    }

    internal fun advertisedPathPrefixes(health: ApiHealthMetadata): List<String> {
        val forward = forwardPathPrefixes(health)
        val supported = health.supportedApiPathVersions.normalizedStrings()
        return (forward + supported).distinct()
    }

    private fun forwardVersions(health: ApiHealthMetadata): List<String> =
        ApiPathVersion.versionsFromApiVersionsMap(health.apiVersions.orEmpty())

    // Keys of the apiVersions map that are non-negative integers are the advertised path prefixes.
    private fun forwardPathPrefixes(health: ApiHealthMetadata): List<String> =
        health.apiVersions.orEmpty().keys.mapNotNull { key ->
            key.trim().toIntOrNull()?.takeIf { it >= 0 }?.let { "v$it" }
        }

    /**
     * Only a non-AVAILABLE status with a blocking reason becomes VERSION_MISMATCH. Every other
     * failure, including a null reason, becomes INCONCLUSIVE and keeps the server version.
     */
    private fun ApiVersionAvailabilityResult.toCompatibilityResult(
        serviceLabel: String,
    ): ApiVersionCompatibilityResult =
        when (status) {
            ApiAvailabilityCheckStatus.AVAILABLE -> ApiVersionCompatibilityResult(
                outcome = ApiCompatibilityOutcome.COMPATIBLE,
                targetVersion = targetVersion,
                serverApiVersion = serverApiVersion,
            )

            else -> when {
                isSyncBlocked(reason) -> ApiVersionCompatibilityResult(
                    outcome = ApiCompatibilityOutcome.VERSION_MISMATCH,
                    targetVersion = targetVersion,
                    serverApiVersion = serverApiVersion,
                    reason = reason,
                    message = message,
                )

                else -> inconclusive(
                    targetVersion = targetVersion,
                    message = message ?: "$serviceLabel health check inconclusive",
                    serverApiVersion = serverApiVersion,
                )
            }
        }

    /**
     * Every inconclusive result is tagged UNREACHABLE, so isSyncBlocked is false for it.
     */
    private fun inconclusive(
        targetVersion: String,
        message: String,
        serverApiVersion: String? = null,
    ): ApiVersionCompatibilityResult = ApiVersionCompatibilityResult(
        outcome = ApiCompatibilityOutcome.INCONCLUSIVE,
        targetVersion = targetVersion,
        serverApiVersion = serverApiVersion,
        reason = ApiAvailabilityReason.UNREACHABLE,
        message = message,
    )

    /**
     * For example, Broker, 3.0, "2.0" and [1.0, 2.0] give "Broker API 3.0 is not supported
     * (server=2.0, supported=1.0, 2.0)."; a null server gives "server unknown".
     */
    private fun mismatchMessage(
        serviceLabel: String,
        targetVersion: String,
        serverApiVersion: String?,
        supported: List<String>,
    ): String {
        val serverPart = serverApiVersion?.let { "server=$it" } ?: "server unknown"
        return "$serviceLabel API $targetVersion is not supported (" +
            "$serverPart, supported=${supported.joinToString()})."
    }

    private fun unavailable(
        targetVersion: String,
        serverApiVersion: String?,
        reason: ApiAvailabilityReason?,
        message: String,
    ): ApiVersionAvailabilityResult = ApiVersionAvailabilityResult(
        status = ApiAvailabilityCheckStatus.UNAVAILABLE,
        targetVersion = targetVersion,
        serverApiVersion = serverApiVersion,
        reason = reason,
        message = message,
    )

    /**
     * A null list becomes empty; entries are trimmed and blank ones are dropped.
     */
    private fun List<String>?.normalizedStrings(): List<String> =
        orEmpty().map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * A flat reader that splits only at the top level and returns each value as its raw text,
     * quotes and brackets included.
     */
    object SimpleJson {
        fun readObject(body: String): Map<String, String>? {
            val trimmed = body.trim()
            if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null
            val map = mutableMapOf<String, String>()
            val content = trimmed.removePrefix("{").removeSuffix("}").trim()
            // "{}" gives an empty map, not null, so parseMismatchBody builds metadata with every
            // field null.
            if (content.isEmpty()) return map
            // A comma inside an array (["1.0","2.0"]) separates its entries, not two pairs.
            for (pair in content.split(Regex(",(?![^\\[]*])"))) {
                val idx = pair.indexOf(':')
                // Pairs with no colon, or with the colon first (empty key), are skipped.
                if (idx <= 0) continue
                val key = pair.substring(0, idx).trim().trim('"')
                // The value keeps its quotes; callers strip them with trim('"').
                val value = pair.substring(idx + 1).trim()
                // On a duplicate key the later pair overwrites the earlier one.
                map[key] = value
            }
            return map
        }

        /**
         * Text that is not bracketed gives null and "[]" gives an empty list. Otherwise each comma
         * splits a token, quotes are stripped, and empty tokens are dropped, so ["2.0", "", "3.0"]
         * gives [2.0, 3.0].
         */
        fun readStringList(raw: String?): List<String>? {
            if (raw.isNullOrBlank()) return null
            val trimmed = raw.trim()
            if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) return null
            val content = trimmed.removePrefix("[").removeSuffix("]").trim()
            if (content.isEmpty()) return emptyList()
            return content.split(",").mapNotNull { token ->
                token.trim().trim('"').ifEmpty { null }
            }
        }
    }
}
