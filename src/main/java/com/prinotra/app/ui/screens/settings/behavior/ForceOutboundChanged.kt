/*
 * Checkbox callback that passes the new force-outbound value and its state holder to
 * specificBehaviorEditorDialogLambda197.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ForceOutboundChanged(private val forceOutbound: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        specificBehaviorEditorDialogLambda197(forceOutbound, checked)
    }
}
