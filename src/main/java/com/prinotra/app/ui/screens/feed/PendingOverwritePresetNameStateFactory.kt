/*
 * Creates new Compose state for a nullable preset name, starting as null.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val PendingOverwritePresetNameStateFactory: () -> MutableState<String?> =
    { mutableStateOf(null) }
