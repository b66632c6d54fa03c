/*
 * Shows the cancel button label as the string resolveText returns for the key app.common.cancel,
 * with Cancel as its second argument.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

internal class CancelButtonText(
    private val resolveText: (String, String) -> String
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        AppText(resolveText("app.common.cancel", "Cancel"))
    }
}
