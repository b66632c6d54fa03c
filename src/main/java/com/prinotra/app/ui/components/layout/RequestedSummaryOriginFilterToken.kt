package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

// Creates a fresh state holder on each call, for use as a remember initializer.
internal val RequestedSummaryOriginFilterToken: () -> MutableIntState = { mutableIntStateOf(0) }
