/*
 * Selection callback for the handling mode. It stores the chosen mode through
 * specificBehaviorEditorDialogLambda191 and then, only for IGNORE, sets the keep-until-manual flag
 * to false.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling

internal class HandlingSelected(private val selectedHandling: MutableState<SpecificNotificationHandling>, private val keepUntilManual: MutableState<Boolean>) : (SpecificNotificationHandling) -> Unit {
    override fun invoke(it: SpecificNotificationHandling) {
        specificBehaviorEditorDialogLambda191(selectedHandling, it)
        // Runs after the mode is written; any other mode leaves keep-until-manual as it was.
        if (it == SpecificNotificationHandling.IGNORE) {
            specificBehaviorEditorDialogLambda199(keepUntilManual, false)
        }
    }
}
