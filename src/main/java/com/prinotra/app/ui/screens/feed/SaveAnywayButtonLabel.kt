/*
 * Provides button row content that shows the save-anyway text, which the resolver returns for a
 * text key and a default string.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SaveAnywayButtonLabel(private val resolveText: (String, String) -> String) {
    // Label of the "save anyway" button.
    val content: @Composable RowScope.() -> Unit = {
        Text(resolveText("app.common.save_anyway", "Save anyway"))
    }
}
