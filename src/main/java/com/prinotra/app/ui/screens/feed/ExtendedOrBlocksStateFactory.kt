/*
 * Creates new Compose state holding a list with one default ExtendedOrBlockState.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val ExtendedOrBlocksStateFactory: () -> MutableState<List<ExtendedOrBlockState>> =
    { mutableStateOf(listOf(ExtendedOrBlockState())) }
