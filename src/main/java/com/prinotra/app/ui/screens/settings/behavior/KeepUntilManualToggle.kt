/*
 * Forwards each Boolean passed to invoke into writeKeepUntilManual on the held MutableState, for
 * use as a change callback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class KeepUntilManualToggle(
    private val keepUntilManualDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        writeKeepUntilManual(keepUntilManualDelegate, value)
    }
}
