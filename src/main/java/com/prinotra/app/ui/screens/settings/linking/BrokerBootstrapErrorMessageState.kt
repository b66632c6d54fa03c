/*
 * Each call creates a fresh Compose state holding a nullable message, starting at null, so
 * separate holders never share a value.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BrokerBootstrapErrorMessageState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
