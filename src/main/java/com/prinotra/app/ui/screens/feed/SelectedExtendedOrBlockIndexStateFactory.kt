package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call builds new state selecting the first OR block, index 0.
 */
internal val SelectedExtendedOrBlockIndexStateFactory: () -> MutableState<Int> =
    { mutableStateOf(0) }
