/*
 * Creates a new boolean state for the extended section selection, starting false;
 * FilterSelectorChanged later sets it from the selected section types.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object SectionExtendedSelectedState : () -> MutableState<Boolean> {
    /** Whether the extended section is selected. */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
