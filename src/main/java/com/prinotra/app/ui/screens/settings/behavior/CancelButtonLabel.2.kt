/*
 * Renders a row's cancel label through AppText, getting the text from resolveText with key
 * app.common.cancel and default text Cancel.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

internal class CancelButtonLabel(private val resolveText: @Composable (String, String) -> String) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        AppText(resolveText("app.common.cancel", "Cancel"))
    }
}
