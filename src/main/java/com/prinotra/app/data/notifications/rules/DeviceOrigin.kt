/*
 * Sorts a device ID into one of three origins: first by matching the local device's ID, then by
 * checking a small fixed set of reserved IDs.
 */
package com.prinotra.app.data.notifications.rules

import java.util.Locale

enum class DeviceOrigin {
    LOCAL,
    EXTERNAL,
    NOTI_CLEAN,
    ;

    companion object {
        fun resolve(deviceId: String?, localDeviceId: String): DeviceOrigin =
            when {
                // Checked first, so a null or blank ID is never LOCAL, and a local match wins over
                // a reserved-ID match.
                !deviceId.isNullOrBlank() && deviceId == localDeviceId -> LOCAL
                isNotiCleanDeviceId(deviceId.orEmpty()) -> NOTI_CLEAN
                else -> EXTERNAL
            }

        fun isNotiCleanDeviceId(deviceId: String): Boolean {
            // Trimming and lowercasing with Locale.US lets " Noti-Clean-Team " match.
            val normalized = deviceId.trim().lowercase(Locale.US)
            return normalized in NOTI_CLEAN_DEVICE_IDS
        }

        private val NOTI_CLEAN_DEVICE_IDS =
            setOf(
                "noti-clean-team",
                "noti-clean-system",
            )
    }
}
