/*
 * Each call creates a fresh Compose string state starting empty rather than null, matching its
 * non-null type.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object JoinRequestPayloadState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
