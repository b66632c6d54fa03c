/*
 * Creates a new observable Compose integer state that starts at 0, a separate holder on each call.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object SelectedTextOrBlockIndexFactory : () -> MutableState<Int> {
    override fun invoke() = mutableStateOf(0)
}
