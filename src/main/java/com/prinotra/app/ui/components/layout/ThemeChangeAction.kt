/*
 * Callback storing each theme string it receives in the shared state, replacing the previous one.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ThemeChangeAction(
    private val themeKey: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newTheme: String) {
        themeKey.value = newTheme
    }
}
