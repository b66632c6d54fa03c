/*
 * Holds config-file constants: the schema version, custom and legacy JSON MIME types, and the file
 * name.
 */
package com.prinotra.app.settings.config

object NotiCleanConfigConstants {
    const val SCHEMA_VERSION = 4
    const val MIME_TYPE = "application/vnd.noti.clean+json"
    const val LEGACY_MIME_TYPE = "application/json"
    const val FILE_NAME = "noti-clean-config.noti"
}
