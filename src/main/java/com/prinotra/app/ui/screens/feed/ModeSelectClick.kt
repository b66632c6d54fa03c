/*
 * Click handler bound to one picker row. It keeps the row's mode and the shared visibility state,
 * and on each invoke reports the mode before hiding the picker.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.notifications.rules.TextMatchMode

// Selects the mode and closes the picker.
internal class ModeSelectClick(
    private val onSelectMode: (TextMatchMode) -> Unit,
    private val mode: TextMatchMode,
    private val showPicker: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        onSelectMode(mode)
        showPicker.value = false
    }

}
