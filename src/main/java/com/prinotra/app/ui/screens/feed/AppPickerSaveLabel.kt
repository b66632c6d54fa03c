/*
 * Renders the picker's save label as row text, passing the key app.common.save and the default
 * text Save to the resolver.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

class AppPickerSaveLabel(
    private val resolveText: (String, String) -> String
) {
    @Composable
    fun RowScope.invoke() {
        AppText(resolveText("app.common.save", "Save"))
    }
}
