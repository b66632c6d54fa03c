/*
 * Factory for the notifications-only filter flag; each call creates a separate state that starts
 * false.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ShowWithNotificationsOnlyState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
