/*
 * Each call creates a new Compose state for the selected origin view, starting at
 * SavedObjectOriginView.USER.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.functions.Function0

private object SelectedOriginViewState : Function0<MutableState<SavedObjectOriginView>> {
    override operator fun invoke(): MutableState<SavedObjectOriginView> =
        mutableStateOf(SavedObjectOriginView.USER)
}
