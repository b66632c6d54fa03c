/*
 * Gives notification card accent colors as raw ARGB ints. External and Noti Clean origins get
 * fixed constants, while local origin looks up the theme key in a fixed table of primary colors.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.theme.ThemeManager

/**
 * Accent colors for notification cards by origin.
 */
object NotificationOriginStripeColors {
    /** External — blue. */
    const val EXTERNAL_ARGB: Int = 0xFF1976D2.toInt()

    /** Noti Clean — purple. */
    const val NOTI_CLEAN_ARGB: Int = 0xFF7B1FA2.toInt()

    /** Primary accent per theme key. */
    private val THEME_PRIMARY_ARGB: Map<String, Int> =
        mapOf(
            "grey" to 0xFF424242.toInt(),
            "black" to 0xFF424242.toInt(),
            "steel" to 0xFF37474F.toInt(),
            "red" to 0xFFE57373.toInt(),
            "green" to 0xFF21B66B.toInt(),
            "blue" to 0xFF1976D2.toInt(),
            "purple" to 0xFFAB47BC.toInt(),
        )

    fun accentArgb(
        origin: DeviceOrigin,
        themeKey: String,
    ): Int =
        when (origin) {
            DeviceOrigin.LOCAL -> {
                // Tries the normalized key first, then the raw key, then grey; a key neither form
                // finds in the table yields 0xFF424242.
                val key = ThemeManager.normalizeTheme(themeKey)
                THEME_PRIMARY_ARGB[key]
                    ?: THEME_PRIMARY_ARGB[themeKey]
                    ?: THEME_PRIMARY_ARGB.getValue("grey")
            }
            // Same value as the "blue" theme entry, so under that theme local and external accents
            // match.
            DeviceOrigin.EXTERNAL -> EXTERNAL_ARGB
            DeviceOrigin.NOTI_CLEAN -> NOTI_CLEAN_ARGB
        }
}
