/*
 * Creates a fresh Compose state holding a SavedObjectOriginView that starts at USER, so each call
 * returns its own instance.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object SelectedSpecificBehaviorOriginViewState : () -> MutableState<SavedObjectOriginView> {
    override fun invoke(): MutableState<SavedObjectOriginView> = mutableStateOf(SavedObjectOriginView.USER)
}
