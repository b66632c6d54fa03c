/*
 * Draws the message given at construction as small body text in the error colour, both read from
 * the current MaterialTheme when it composes.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

internal class ErrorMessageText(
    private val message: String
) {
    @Composable
    operator fun invoke() {
        AppText(
            message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error
        )
    }
}
