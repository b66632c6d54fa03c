/*
 * Renders, as text, whatever the supplied resolver returns for the common close key and the word
 * Close.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Composable
private fun RowScope.SavedFilterCloseButtonLabel(resolveText: (String, String) -> String) {
    AppText(resolveText("app.common.close", "Close"))
}
