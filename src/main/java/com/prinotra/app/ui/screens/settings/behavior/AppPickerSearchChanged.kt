/*
 * Writes each new search text into the shared query state, replacing the previous value.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class AppPickerSearchChanged(
    private val query: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        query.value = newValue
    }
}
