/*
 * Callback that deletes one named filter through the supplied handler, then clears the
 * pending-delete state.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

private class DeleteSavedFilterAction(
    private val onDeleteFilter: Function1<String, Unit>,
    private val filterName: String,
    private val pendingDeleteName: MutableState<String?>
) : Function0<Unit> {
    override operator fun invoke() {
        onDeleteFilter(filterName)
        // This line is not reached if the handler throws, so the pending name stays set.
        pendingDeleteName.value = null
    }
}
