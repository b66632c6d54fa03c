/*
 * Sets the injected nullable String state to null when invoked and changes no other state.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ClearBehaviorCreateFilterName(
    private val requestedBehaviorCreateFromFilterName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        requestedBehaviorCreateFromFilterName.value = null
    }
}
