/*
 * Click action that flips the filter-shade expanded flag. It reads the current value with
 * getSpecificFilterShadeExpanded, negates it and writes it back through
 * setSpecificFilterShadeExpanded. For example, true becomes false, and a second call restores
 * true.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorToggleFilterShadeAction(
    private val isSpecificFilterShadeExpanded: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setSpecificFilterShadeExpanded(
            isSpecificFilterShadeExpanded = isSpecificFilterShadeExpanded,
            isExpanded = isSpecificFilterShadeExpanded
                .getSpecificFilterShadeExpanded()
                .not(),
        )
    }
}
