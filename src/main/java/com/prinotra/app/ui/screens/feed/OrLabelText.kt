/*
 * Draws the OR connector label from resolveText with key "app.filter.logic.or" and fallback "+OR",
 * in small label style, inside a Row.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Composable
private fun RowScope.OrLabelText(
    resolveText: (String, String) -> String,
) {
    AppText(
        text = resolveText("app.filter.logic.or", "+OR"),
        style = MaterialTheme.typography.labelSmall,
    )
}
