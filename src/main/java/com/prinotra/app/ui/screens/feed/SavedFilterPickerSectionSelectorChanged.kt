/*
 * Copies a selector state into separate dialog state holders, with one boolean per section type
 * and a string key for the behavior-link choice.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.components.filters.BehaviorLinkSelectorFilter
import com.prinotra.app.ui.components.filters.FilterSelectorFilterState
import com.prinotra.app.ui.components.filters.FilterSelectorSectionType

private class SavedFilterPickerSectionSelectorChanged(
    private val sectionTextSelected: MutableState<Boolean>,
    private val sectionExtendedSelected: MutableState<Boolean>,
    private val sectionStateSelected: MutableState<Boolean>,
    private val behaviorLinkFilterKey: MutableState<String?>,
) {
    operator fun invoke(state: FilterSelectorFilterState) {
        // Each flag comes from set membership, so a section missing from state.sectionTypes is
        // cleared rather than left at its old value.
        sectionTextSelected.value = state.sectionTypes.contains(FilterSelectorSectionType.TEXT)
        sectionExtendedSelected.value = state.sectionTypes.contains(FilterSelectorSectionType.EXTENDED)
        sectionStateSelected.value = state.sectionTypes.contains(FilterSelectorSectionType.STATE)
        // A null behaviorLink clears the key; the when covers null and both enum constants, so a
        // new constant must be mapped here before this compiles.
        behaviorLinkFilterKey.value = when (state.behaviorLink) {
                null -> null
                BehaviorLinkSelectorFilter.LINKED -> "linked"
                BehaviorLinkSelectorFilter.NOT_LINKED -> "not_linked"
            }
    }
}
