package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Creates a fresh state holder on each call, for use as a remember initializer.
internal val RequestedSummaryOriginFilter: () -> MutableState<String?> = { mutableStateOf<String?>(null) }
