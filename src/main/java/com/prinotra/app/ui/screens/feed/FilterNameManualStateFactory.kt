/*
 * Creates new Compose state holding a Boolean flag that starts as false.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val FilterNameManualStateFactory: () -> MutableState<Boolean> = { mutableStateOf(false) }
