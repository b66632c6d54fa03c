/*
 * Cleanup result for the main host's disposable effect, holding the exact listener objects so that
 * dispose can hand each one back to the provider it belongs to.
 */
package com.prinotra.app.ui.components.layout

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

import com.prinotra.app.preferences.DevelopersModePreferenceProvider
import com.prinotra.app.preferences.LocalePreferenceProvider

/**
 * Unregisters preference listeners when the host leaves composition.
 */
internal class MainHostListenersDisposable(
    private val localePrefs: LocalePreferenceProvider,
    private val localeListener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val translationListener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val fontScaleListener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val developersModePrefs: DevelopersModePreferenceProvider,
    private val developersModeListener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change. Each listener goes to the
     * unregister method for its kind: three go to the locale provider and one goes to the
     * developer mode provider.
     */
    override fun dispose() {
        localePrefs.unregisterSelectedLocaleChangeListener(localeListener)
        localePrefs.unregisterTranslationContentChangeListener(translationListener)
        localePrefs.unregisterFontScaleChangeListener(fontScaleListener)
        developersModePrefs.unregisterChangeListener(developersModeListener)
    }
}
