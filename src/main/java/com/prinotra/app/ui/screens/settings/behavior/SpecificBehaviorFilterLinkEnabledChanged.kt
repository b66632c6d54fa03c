/*
 * Change handler that copies each new Boolean into the shared enabled state, overwriting whatever
 * value it held before.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class SpecificBehaviorFilterLinkEnabledChanged(
    private val enabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabledValue: Boolean) {
        enabled.value = enabledValue
    }

}
