/*
 * Supplies a Close button's label as composable row content: invoke shows one AppText whose string
 * comes from resolveText.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

internal class CloseButtonLabel(
    private val resolveText: (String, String) -> String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The row scope is not used for layout here.
        AppText(resolveText("app.common.close", "Close"))
    }
}
