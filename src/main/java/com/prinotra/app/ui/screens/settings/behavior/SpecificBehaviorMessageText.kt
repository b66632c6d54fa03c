/*
 * Shows a message as small body text in the current Material theme's error colour.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

@Composable
fun SpecificBehaviorMessageText(message: String) {
    AppText(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
}
