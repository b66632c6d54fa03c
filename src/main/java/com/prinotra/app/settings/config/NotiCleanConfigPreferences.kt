/*
 * Default behaviors, retention period in days, and the device-name linking flag, grouped as one
 * value.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigPreferences(
    val defaultBehaviors: NotiCleanConfigDefaultBehaviors,
    val retentionDays: Long,
    /** 关联时是否包含设备名称；默认关闭。 */
    val linkingIncludeDeviceName: Boolean = false,
)
