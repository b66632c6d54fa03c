/*
 * Each call creates a fresh Compose state holding a nullable status message, starting at null,
 * separate from earlier holders.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LinkingStatusMessageState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
