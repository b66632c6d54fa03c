/*
 * Renders, as text, whatever the supplied resolver returns for the common cancel key and the word
 * Cancel.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Composable
private fun RowScope.SavedFilterCancelButtonLabel(resolveText: (String, String) -> String) {
    AppText(resolveText("app.common.cancel", "Cancel"))
}
