/*
 * Holds the composition locals for the locale and developer settings; their defaults here are what
 * composables read when no value is provided above them.
 */
package com.prinotra.app.preferences

import androidx.compose.runtime.compositionLocalOf

/** Provided by MainHost from LocalePreferenceProvider / DevelopersModePreferenceProvider. */
val LocalSelectedLocaleCode = compositionLocalOf { LocalePreferenceProvider.DEFAULT_LOCALE_CODE }
val LocalTranslationContentVersion = compositionLocalOf { 0 }
val LocalDevelopersModeEnabled = compositionLocalOf { false }
val LocalLocaleFontScaleRate = compositionLocalOf { 1f }
