/*
 * Creates new Compose state for a preset name, starting as an empty string.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val FilterPresetNameStateFactory: () -> MutableState<String> = { mutableStateOf("") }
