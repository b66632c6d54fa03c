/*
 * Pairs a device id with a source device name that may be null.
 */
package com.prinotra.app.data.notifications.storage

data class ExternalDeviceOption(
    val deviceId: String,
    val sourceDeviceName: String?,
)
