/*
 * Shows a clear icon whose accessibility description includes the label, so a label of "Sound"
 * gives "Clear Sound".
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SelectionFieldClearIcon(label: String) {
    Icon(Icons.Filled.Clear, contentDescription = "Clear $label")
}
