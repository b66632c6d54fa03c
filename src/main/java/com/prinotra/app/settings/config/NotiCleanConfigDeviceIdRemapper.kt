package com.prinotra.app.settings.config

/**
 * Remaps linked-device IDs when restoring a backup on a different installation than it was exported from.
 *
 * Extended filter device_ids use the unit separator [SEPARATOR] to join multiple IDs. If one backup device
 * ID equals another's local ID, a naive first-pass replace can corrupt data.
 */
internal object NotiCleanConfigDeviceIdRemapper {

    private const val SEPARATOR = "\u001f"

    fun remapForRestore(
        config: NotiCleanConfigFile,
        localDeviceId: String,
    ): NotiCleanConfigFile {
        // Older files may have no source ID; null and whitespace-only values are both treated as
        // empty.
        val sourceId = config.sourceDeviceId?.trim().orEmpty()
        val localId = localDeviceId.trim()
        // Without a usable source ID, or when restoring on the same installation, there is nothing
        // to swap and the config is returned as is.
        if (sourceId.isEmpty() || localId.isEmpty() || sourceId == localId) {
            return config
        }
        return config.copy(
            filterPresets =
                config.filterPresets.map { preset ->
                    remapPreset(preset, sourceId, localId)
                },
            behaviors =
                config.behaviors.map { behavior ->
                    remapBehavior(behavior, sourceId, localId)
                },
        )
    }

    private fun remapPreset(
        preset: NotiCleanConfigFilterPreset,
        sourceDeviceId: String,
        localDeviceId: String,
    ): NotiCleanConfigFilterPreset =
        preset.copy(
            extendedFilters =
                preset.extendedFilters.map { extended ->
                    extended.copy(
                        deviceIds =
                            swapDeviceIdTokens(
                                extended.deviceIds,
                                sourceDeviceId = sourceDeviceId,
                                localDeviceId = localDeviceId,
                            ),
                    )
                },
            linkedBehavior =
                preset.linkedBehavior?.let { linked ->
                    remapBehavior(linked, sourceDeviceId, localDeviceId)
                },
        )

    private fun remapBehavior(
        behavior: NotiCleanConfigBehavior,
        sourceDeviceId: String,
        localDeviceId: String,
    ): NotiCleanConfigBehavior {
        // A behavior without an embedded filter holds no device IDs, so it is returned untouched.
        val filter = behavior.filter ?: return behavior
        return behavior.copy(filter = remapPreset(filter, sourceDeviceId, localDeviceId))
    }

    /**
     * Swaps backup device ID ↔ local ID token by token, rather than with sequential replace calls.
     */
    internal fun swapDeviceIdTokens(
        raw: String,
        sourceDeviceId: String,
        localDeviceId: String,
    ): String {
        // Blank values mean no device restriction and are returned unchanged instead of being
        // split into tokens.
        if (raw.isBlank()) return raw
        return raw
            .split(SEPARATOR)
            .joinToString(SEPARATOR) { part ->
                when (part) {
                    sourceDeviceId -> localDeviceId
                    localDeviceId -> sourceDeviceId
                    else -> part
                }
            }
    }
}
