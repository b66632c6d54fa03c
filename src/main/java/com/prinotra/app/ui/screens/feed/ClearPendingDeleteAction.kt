/*
 * Callback that resets the pending-delete state it was given to null and changes no other state.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

private class ClearPendingDeleteAction(
    private val pendingDeleteName: MutableState<String?>
) : Function0<Unit> {
    override operator fun invoke() {
        pendingDeleteName.value = null
    }
}
