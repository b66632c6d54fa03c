/*
 * Applies a language change to shared Compose state, switching the selected code and loading that
 * locale's font scale rate in one call.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

import com.prinotra.app.preferences.LocalePreferenceProvider

/**
 * Updates [selectedLocaleCode] and [fontScaleRate] when the user changes language.
 */
internal class LocaleChangeListener(
    private val localePrefs: LocalePreferenceProvider,
    private val selectedLocaleCode: MutableState<String>,
    private val fontScaleRate: MutableState<Float>,
) : (String) -> Unit {
    override fun invoke(updatedCode: String) {
        selectedLocaleCode.value = updatedCode
        // The rate is read for the new code, so it never keeps the previous locale's value.
        fontScaleRate.value = localePrefs.getFontScaleRate(updatedCode)
    }
}
