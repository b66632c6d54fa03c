/*
 * Turns config values into display strings, mostly pretty-printed JSON from one shared Gson
 * instance, so entries can be compared as text.
 */
package com.prinotra.app.settings.config

import com.google.gson.GsonBuilder

object NotiCleanConfigDiffFormatter {

    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun preferenceDefaultBehaviors(preferences: NotiCleanConfigPreferences): String =
        gson.toJson(preferences.defaultBehaviors)

    fun preferenceRetention(preferences: NotiCleanConfigPreferences): String =
        preferences.retentionDays.toString()

    fun preferenceIncludeDeviceName(preferences: NotiCleanConfigPreferences): String =
        "${preferences.linkingIncludeDeviceName} (applies only on the connected network)"

    /**
     * The linked behavior is left out so the text holds only the preset's own fields.
     */
    fun filterPreset(preset: NotiCleanConfigFilterPreset): String =
        gson.toJson(preset.copy(linkedBehavior = null))

    /**
     * Trims the preset name and leaves out the embedded filter preset.
     */
    fun behavior(behavior: NotiCleanConfigBehavior): String =
        gson.toJson(
            behavior.copy(
                filterPresetName = behavior.filterPresetName.trim(),
                filter = null,
            ),
        )
}
