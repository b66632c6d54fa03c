package com.prinotra.app.theme

import android.content.Context
import com.prinotra.app.preferences.ThemePreferenceProvider

object ThemeManager {
    /**
     * Built from the application context, so this long-lived object does not keep an activity
     * alive.
     */
    private lateinit var preferenceProvider: ThemePreferenceProvider

    // Theme constants
    const val THEME_GREY = "grey"
    const val THEME_STEEL = "steel"
    const val THEME_RED = "red"
    const val THEME_GREEN = "green"
    const val THEME_BLUE = "blue"
    const val THEME_PURPLE = "purple"
    const val THEME_BLACK = "black"
    
    /**
     * Initialize ThemeManager with application context
     */
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        // Must be assigned before currentTheme below, which reads this lateinit field. Any
        // ThemeManager call that uses the provider before initialize throws
        // UninitializedPropertyAccessException.
        preferenceProvider = ThemePreferenceProvider(appContext)
        // Apply launcher icon for current theme without delay
        IconManager.applyIconForTheme(context, currentTheme, delay = false)
    }

    fun normalizeTheme(theme: String): String = when (theme) {
        // "black" is stored and shown as grey, and IconManager maps it to the grey alias. Every
        // other string passes through unchanged, including unknown names.
        THEME_BLACK -> THEME_GREY
        else -> theme
    }

    /**
     * Get current active theme from preferences
     */
    val currentTheme: String
        get() {
            val saved = preferenceProvider.getTheme(THEME_GREY)
            val normalized = normalizeTheme(saved)
            // A saved "black" is rewritten to "grey" the first time it is read, so later reads skip
            // this write.
            if (normalized != saved) {
                preferenceProvider.setTheme(normalized)
            }
            return normalized
        }
    
    /**
     * Set current theme in preferences
     */
    fun setTheme(theme: String) {
        // Only stores the theme; the launcher icon changes only through
        // IconManager.applyIconForTheme.
        preferenceProvider.setTheme(normalizeTheme(theme))
    }
    
    /**
     * Get all available theme names
     */
    // The black theme is left out because it normalizes to grey.
    val themeNames: List<String> = listOf(THEME_GREY, THEME_STEEL, THEME_RED, THEME_GREEN, THEME_BLUE, THEME_PURPLE)

    fun getThemeDisplayNameKey(theme: String): String {
        return when (normalizeTheme(theme)) {
        THEME_GREY -> "app.settings.theme.option.grey.title"
        THEME_STEEL -> "app.settings.theme.option.steel.title"
            THEME_RED -> "app.settings.theme.option.red.title"
            THEME_GREEN -> "app.settings.theme.option.green.title"
            THEME_BLUE -> "app.settings.theme.option.blue.title"
            THEME_PURPLE -> "app.settings.theme.option.purple.title"
            else -> ""
        }
    }
    
    /**
     * Get theme display name (for UI)
     */
    fun getThemeDisplayName(theme: String): String {
        return when (normalizeTheme(theme)) {
        THEME_GREY -> "Grey"
        THEME_STEEL -> "Steel"
            THEME_RED -> "Red"
            THEME_GREEN -> "Green"
            THEME_BLUE -> "Blue"
            THEME_PURPLE -> "Purple"
            else -> "Unknown"
        }
    }

    fun getThemeDescriptionKey(theme: String): String {
        return when (normalizeTheme(theme)) {
        THEME_GREY -> "app.settings.theme.option.grey.description"
        THEME_STEEL -> "app.settings.theme.option.steel.description"
            THEME_RED -> "app.settings.theme.option.red.description"
            THEME_GREEN -> "app.settings.theme.option.green.description"
            THEME_BLUE -> "app.settings.theme.option.blue.description"
            THEME_PURPLE -> "app.settings.theme.option.purple.description"
            else -> ""
        }
    }
    
    /**
     * Get theme description
     */
    fun getThemeDescription(theme: String): String {
        return when (normalizeTheme(theme)) {
            THEME_GREY -> "Neutral grey theme (default)"
            THEME_STEEL -> "Brushed steel gunmetal theme"
            THEME_RED -> "Bold red theme with energy"
            THEME_GREEN -> "Fresh and natural theme"
            THEME_BLUE -> "Cool and calming theme"
            THEME_PURPLE -> "Vibrant purple theme"
            else -> ""
        }
    }
}
