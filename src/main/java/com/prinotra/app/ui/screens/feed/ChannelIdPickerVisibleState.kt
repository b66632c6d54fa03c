/*
 * Makes an independent observable boolean, starting false, each time this function object is
 * invoked.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ChannelIdPickerVisibleState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
