/*
 * Dismiss action that sets the shared dialog-visibility MutableState to false through
 * setSpecificBehaviorsDialogVisible, so any composable reading that state recomposes.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorDismissDialogAction(
    private val isSpecificBehaviorsDialogVisible: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setSpecificBehaviorsDialogVisible(
            isSpecificBehaviorsDialogVisible = isSpecificBehaviorsDialogVisible,
            isVisible = false,
        )
    }
}
