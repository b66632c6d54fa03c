/*
 * Renders the picker's cancel label as row text, passing the key app.common.cancel and the default
 * text Cancel to the injected resolver.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

class AppPickerCancelLabel(
    private val resolveText: (String, String) -> String
) {
    @Composable
    fun RowScope.invoke() {
        AppText(resolveText("app.common.cancel", "Cancel"))
    }
}
