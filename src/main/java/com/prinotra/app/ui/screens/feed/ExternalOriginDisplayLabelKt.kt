/*
 * Builds external-device labels: one origin's label prefers its trimmed source name over a
 * fallback, and picker labels join an id with its last known name.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.storage.ExternalDeviceOption

internal fun resolveExternalOriginDisplayLabel(
    origin: DeviceOrigin,
    sourceDeviceName: String?,
    externalFallback: String,
): String? {
    if (origin != DeviceOrigin.EXTERNAL) return null
    val normalizedSourceDeviceName = sourceDeviceName?.trim()
    if (!normalizedSourceDeviceName.isNullOrBlank()) {
        return normalizedSourceDeviceName
    }
    return externalFallback
}

/**
 * associateBy keeps only the last option for each id, so a null or blank last name drops that id
 * even if an earlier option had a valid name.
 */
internal fun List<ExternalDeviceOption>.toLatestNameByDeviceId(): Map<String, String> = associateBy(
    keySelector = ExternalDeviceOption::deviceId,
    valueTransform = ExternalDeviceOption::sourceDeviceName,
)
    .mapNotNull { (deviceId, deviceName) ->
        deviceName
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?.let { deviceId to it }
    }
    .toMap()

/**
 * Example: "a1" mapped to "Desk" gives "a1 · Desk"; unmapped ids stay bare.
 */
internal fun formatExternalDeviceSelectionLabel(
    deviceId: String,
    latestNameByDeviceId: Map<String, String>,
): String = latestNameByDeviceId[deviceId]?.let { name -> "$deviceId \u00B7 $name" } ?: deviceId
