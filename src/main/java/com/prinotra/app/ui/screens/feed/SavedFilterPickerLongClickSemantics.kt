/*
 * Registers a labelled long-press accessibility action that applies the saved filter by its name,
 * and can be passed wherever a SemanticsPropertyReceiver block is expected.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick

private class SavedFilterPickerLongClickSemantics(
    private val applyLabel: String,
    private val onSelectFilter: (String?) -> Unit,
    private val filterName: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.onLongClick(
            label = applyLabel,
            action = { onSelectFilter(filterName); true },
        )
    }
}
