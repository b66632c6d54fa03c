package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * The panel starts collapsed and is flipped by ToggleSelectorFilters.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object SelectorFiltersExpandedState : () -> MutableState<Boolean> {
    /** Local expansion state for Selector filters, collapsed at first. */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
