/*
 * Supplies a composable row body that shows the resolved cancel label, for use as a button's
 * content.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

internal class CancelButtonText(
    private val resolveText: (String, String) -> String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        // The receiving row scope goes unused, and only the resolved string is shown.
        AppText(
            resolveText(
                "app.common.cancel",
                "Cancel",
            ),
        )
    }
}
