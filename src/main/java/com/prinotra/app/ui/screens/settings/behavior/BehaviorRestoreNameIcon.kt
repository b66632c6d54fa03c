/*
 * Returns a composable lambda that draws the auto-mirrored undo icon, which flips in right-to-left
 * layouts; its label joins two resolved texts with a dash, naming the action and the field.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal fun behaviorRestoreNameIcon(
    resolveText: (String, String) -> String
): @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Undo,
        contentDescription = "${resolveText("app.common.restore_auto_name", "Restore auto name")} — ${resolveText("app.behavior.editor.name", "Behavior name")}"
    )
}
