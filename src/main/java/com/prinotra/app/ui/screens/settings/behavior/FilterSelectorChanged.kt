/*
 * Copies a Selector filter state into four screen states: one boolean for each of the text,
 * extended and state sections, plus a string key for the behavior link.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.components.filters.BehaviorLinkSelectorFilter
import com.prinotra.app.ui.components.filters.FilterSelectorFilterState
import com.prinotra.app.ui.components.filters.FilterSelectorSectionType

/** Apply a new Selector filter state. */
internal class FilterSelectorChanged(
    private val sectionTextSelected: MutableState<Boolean>,
    private val sectionExtendedSelected: MutableState<Boolean>,
    private val sectionStateSelected: MutableState<Boolean>,
    private val behaviorLinkFilterKey: MutableState<String?>,
) : (FilterSelectorFilterState) -> Unit {
    /**
     * Each section flag is recomputed from sectionTypes, so a section absent from the new state is
     * switched off rather than left as it was.
     */
    override fun invoke(new: FilterSelectorFilterState) {
        // Mirror the selected sections and the behavior link into local state.
        setSectionTextSelected(sectionTextSelected, new.sectionTypes.contains(FilterSelectorSectionType.TEXT))
        setSectionExtendedSelected(sectionExtendedSelected, new.sectionTypes.contains(FilterSelectorSectionType.EXTENDED))
        setSectionStateSelected(sectionStateSelected, new.sectionTypes.contains(FilterSelectorSectionType.STATE))
        // Maps the link enum to the stored string key, and null clears the filter, matching
        // BehaviorLinkKeyState's initial null.
        setBehaviorLinkFilterKey(
            behaviorLinkFilterKey,
            when (new.behaviorLink) {
                BehaviorLinkSelectorFilter.LINKED -> "linked"
                BehaviorLinkSelectorFilter.NOT_LINKED -> "not_linked"
                null -> null
            },
        )
    }
}
