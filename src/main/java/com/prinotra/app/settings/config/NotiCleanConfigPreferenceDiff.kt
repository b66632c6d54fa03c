/*
 * One preference's local and backup values as strings, with a match flag.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigPreferenceDiff(
    val key: NotiCleanConfigPreferenceKey,
    val local: String,
    val backup: String,
    val matches: Boolean,
)
