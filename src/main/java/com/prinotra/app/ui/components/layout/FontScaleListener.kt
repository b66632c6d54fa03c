/*
 * Filters font scale change callbacks so that only the active locale's rate reaches the shared
 * Compose state.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

/**
 * Updates [fontScaleRate] when the active locale's font scale changes.
 */
internal class FontScaleListener(
    private val selectedLocaleCode: MutableState<String>,
    private val fontScaleRate: MutableState<Float>,
) : (String, Float) -> Unit {
    override fun invoke(updatedLocaleCode: String, updatedRate: Float) {
        // The match ignores case: an update for "EN" applies when the selected code is "en", and
        // updates for other locales are dropped.
        if (updatedLocaleCode.equals(selectedLocaleCode.value, ignoreCase = true)) {
            fontScaleRate.value = updatedRate
        }
    }
}
