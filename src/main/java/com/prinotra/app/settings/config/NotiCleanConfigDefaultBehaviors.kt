/*
 * Holds the default behavior strings for this-device and external notifications, each with an
 * optional repost priority.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigDefaultBehaviors(
    val thisDeviceBehavior: String,
    val externalBehavior: String,
    val thisDeviceRepostPriority: String? = null,
    val externalRepostPriority: String? = null
)
