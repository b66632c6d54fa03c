/*
 * Supplies the picker's save button content as a RowScope composable that draws AppText with the
 * text resolveText returns for the shared save key.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

internal class AppPickerSaveButtonText(
    private val resolveText: (String, String) -> String
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        AppText(resolveText("app.common.save", "Save"))
    }
}
