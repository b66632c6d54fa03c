package com.prinotra.app.ui.components.filters

/**
 * Default state applies no narrowing: empty section set and null link both accept every filter.
 */
data class FilterSelectorFilterState(
    val sectionTypes: Set<FilterSelectorSectionType> = emptySet(),
    val behaviorLink: BehaviorLinkSelectorFilter? = null
)
