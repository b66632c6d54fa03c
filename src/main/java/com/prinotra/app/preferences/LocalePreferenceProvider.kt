/*
 * Stores the selected GUI language, a font scale rate per language, and a translation content
 * counter in one preferences file, with a listener pair for each. Every register method goes
 * through the private register, which wraps a key test into one listener; the matching unregister
 * method takes that listener back. Font scale keys are a shared prefix plus the lowercased
 * language code, so one listener covers every language. LocaleFontScale bounds each rate before it
 * is stored.
 */
package com.prinotra.app.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The GUI language, its font scale rate per language, and a version that rises when translated
 * content changes. Callers keep the returned listeners: SharedPreferences holds them weakly.
 */
class LocalePreferenceProvider(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * With nothing stored, the result is DEFAULT_LOCALE_CODE ("en"); a stored empty string is
     * returned as it is.
     */
    fun getSelectedLocaleCode(): String = prefs.getString(KEY_SELECTED_LOCALE, null) ?: DEFAULT_LOCALE_CODE

    fun setSelectedLocaleCode(localeCode: String) {
        prefs.edit().putString(KEY_SELECTED_LOCALE, localeCode).apply()
    }

    fun registerSelectedLocaleChangeListener(onChange: (String) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener =
        register { key -> if (key == KEY_SELECTED_LOCALE) onChange(getSelectedLocaleCode()) }

    fun unregisterSelectedLocaleChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * A language with no stored rate reads as 1f, and "DE" and "de" look up the same entry because
     * fontScaleKey lowercases the code.
     */
    fun getFontScaleRate(localeCode: String): Float = prefs.getFloat(fontScaleKey(localeCode), 1f)

    fun setFontScaleRate(localeCode: String, rate: Float) {
        // The rate is clamped before it is stored: 2.0 is saved as 1.5, 0.5 as 0.8, and NaN as 1.
        prefs.edit().putFloat(fontScaleKey(localeCode), LocaleFontScale.clamp(rate)).apply()
    }

    fun registerFontScaleChangeListener(onChange: (String, Float) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener =
        register { key ->
            if (key != null && key.startsWith(KEY_FONT_SCALE_PREFIX)) {
                // The code passed on is the lowercased form taken from the key: a rate set under
                // "pt-BR" is reported as "pt-br".
                val localeCode = key.removePrefix(KEY_FONT_SCALE_PREFIX)
                onChange(localeCode, getFontScaleRate(localeCode))
            }
        }

    fun unregisterFontScaleChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    fun getTranslationContentVersion(): Int = prefs.getInt(KEY_TRANSLATION_CONTENT_VERSION, 0)

    /** Called after a language pack's texts change, so open screens resolve them again. */
    fun bumpTranslationContentVersion() {
        // Reads the counter, adds one and writes it back, e.g. 0 becomes 1. Listeners registered
        // for this key then receive the new value.
        prefs.edit().putInt(KEY_TRANSLATION_CONTENT_VERSION, getTranslationContentVersion() + 1).apply()
    }

    fun registerTranslationContentChangeListener(onChange: (Int) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener =
        register { key -> if (key == KEY_TRANSLATION_CONTENT_VERSION) onChange(getTranslationContentVersion()) }

    fun unregisterTranslationContentChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    private fun register(onKey: (String?) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> onKey(key) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    /**
     * Kotlin's lowercase() does not depend on the locale, so the key stays the same whatever the
     * device language is.
     */
    private fun fontScaleKey(localeCode: String) = KEY_FONT_SCALE_PREFIX + localeCode.lowercase()

    companion object {
        const val DEFAULT_LOCALE_CODE = "en"
        private const val PREFS_NAME = "com.prinotra.app.locale"
        private const val KEY_SELECTED_LOCALE = "selected_locale_code"
        private const val KEY_FONT_SCALE_PREFIX = "font_scale_rate_"
        private const val KEY_TRANSLATION_CONTENT_VERSION = "translation_content_version"
    }
}

/** Bounds of the per-language font scale rate. */
object LocaleFontScale {
    const val MIN_RATE = 0.8f
    const val MAX_RATE = 1.5f

    /**
     * The NaN check is needed because coerceIn returns NaN unchanged; without it, NaN would be
     * stored as a rate.
     */
    fun clamp(rate: Float): Float = if (rate.isNaN()) 1f else rate.coerceIn(MIN_RATE, MAX_RATE)
}
