package com.prinotra.shared.api

/**
 * Major-only public path prefix (`v0`) — one prefix may serve many API versions (e.g. 0.0, 0.1, 0.2).
 * Exact API revision is the `apiVersion` field, not encoded in the URI.
 */
object ApiPathVersion {
    /** Base path for a major path prefix, e.g. `/api/v0`. */
    fun apiBasePath(pathPrefix: String): String = "/api/$pathPrefix"

    /** Full path for a mounted resource under a major path prefix. */
    fun apiResourcePath(
        pathPrefix: String,
        resourceSuffix: String,
    ): String = "/api/$pathPrefix$resourceSuffix"

    /**
     * Servlet path is checked first, for requests mounted under a servlet mapping; otherwise the
     * full URI must sit under /api/<prefix>.
     */
    fun matchesVersionedApiPath(
        requestUri: String,
        servletPath: String,
        pathPrefix: String,
    ): Boolean {
        // The trailing slash stops "v0" from matching "/v01".
        if (servletPath == "/$pathPrefix" || servletPath.startsWith("/$pathPrefix/")) return true
        val base = apiBasePath(pathPrefix)
        return requestUri == base || requestUri.startsWith("$base/")
    }

    fun matchesAnyVersionedApiPath(
        requestUri: String,
        servletPath: String,
        pathPrefixes: Collection<String>,
    ): Boolean {
        // An empty collection never matches, even for an /api request.
        if (pathPrefixes.isEmpty()) return false
        return pathPrefixes.any { pathPrefix ->
            matchesVersionedApiPath(requestUri, servletPath, pathPrefix)
        }
    }

    /** Returns the accepted path prefix matching this request, or null if none match. */
    fun matchingPathPrefix(
        requestUri: String,
        servletPath: String,
        pathPrefixes: Collection<String>,
    ): String? =
        pathPrefixes.firstOrNull { pathPrefix ->
            matchesVersionedApiPath(requestUri, servletPath, pathPrefix)
        }

    /** Major path prefix derived from an exact SemVer `MAJOR.MINOR`, e.g. `0.1` → `v0`. */
    fun pathPrefixFor(apiVersion: String): String {
        // Only the text before the first dot is read, so "1.2.3" and "1" both give v1; a
        // non-numeric major throws.
        val major =
            apiVersion.trim()
                .substringBefore('.')
                .toIntOrNull()
                ?: throw IllegalArgumentException("Invalid API version for path prefix: $apiVersion")
        // Rejects a negative major such as "-1.0", which toIntOrNull would accept.
        require(major >= 0) { "Invalid API version major for path prefix: $apiVersion" }
        return "v$major"
    }

    /** Parses `MAJOR.MINOR` into major and minor parts, or null when invalid. */
    fun parseMajorMinor(apiVersion: String): Pair<Int, Int>? {
        // Exactly two parts are required, so "1" and "1.2.3" both return null.
        val parts = apiVersion.trim().split('.')
        if (parts.size != 2) return null
        val major = parts[0].toIntOrNull() ?: return null
        val minor = parts[1].toIntOrNull() ?: return null
        // A negative number in either part makes the version invalid.
        if (major < 0 || minor < 0) return null
        return major to minor
    }

    /** Major-only prefixes for accepted versions, preserving first-seen order. */
    fun distinctPathPrefixesFor(apiVersions: Collection<String>): List<String> =
        apiVersions.map { pathPrefixFor(it) }.distinct()

    /** Convert `apiVersions` major→minors map to ordered full versions. */
    fun versionsFromApiVersionsMap(apiVersions: Map<String, List<String>>): List<String> =
        apiVersions.flatMap { (major, minors) -> minors.map { minor -> "$major.$minor" } }

    /** True when exact [clientVersion] is advertised and belongs to [pathPrefix]. */
    fun isAcceptedVersionOnPath(
        clientVersion: String,
        pathPrefix: String,
        acceptedVersions: Collection<String>,
    ): Boolean =
        clientVersion in acceptedVersions &&
            pathPrefixFor(clientVersion) == pathPrefix
}
