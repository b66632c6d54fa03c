/*
 * Checkbox callback that passes the new skip-outbound value and its state holder to
 * specificBehaviorEditorDialogLambda195.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class SkipOutboundChanged(private val skipOutbound: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        specificBehaviorEditorDialogLambda195(skipOutbound, checked)
    }
}
