/*
 * Factory in which each call creates a new observable Boolean state that starts at false, so no
 * two callers share it.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SpecificBehaviorEditorIsBehaviorExpanded : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf<Boolean>(false)

}
