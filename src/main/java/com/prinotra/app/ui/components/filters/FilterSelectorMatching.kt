/*
 * Decides whether a stored feed filter passes the selector filters. Each has*Section check asks
 * whether any child row of that kind carries non-blank content. matchesSectionTypes requires every
 * requested section to be present, and matchesSelectorFilters combines that with a behavior-link
 * test whose linked/unlinked decision comes from the caller.
 */
package com.prinotra.app.ui.components.filters

import com.prinotra.app.data.notifications.storage.ExtendedFilterEntity
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.StateFilterEntity
import com.prinotra.app.data.notifications.storage.TextFilterEntity
import com.prinotra.app.data.notifications.storage.decodeTextFilterRegex

/**
 * A text row counts only when its title or text field decodes to a non-empty value.
 */
fun FeedFilterWithRelations.hasTextSection(): Boolean = textFilters.any { text: TextFilterEntity ->
    decodeTextFilterRegex(text.title).isNotEmpty() || decodeTextFilterRegex(text.text).isNotEmpty()
}

fun FeedFilterWithRelations.hasExtendedSection(): Boolean = extendedFilters.any { ext: ExtendedFilterEntity ->
    ext.appPackages.isNotBlank() || ext.categories.isNotBlank() || ext.priorities.isNotBlank() ||
        ext.origins.isNotBlank() || ext.deviceIds.isNotBlank() || ext.channelIds.isNotBlank() ||
        ext.hasActions.isNotBlank() || ext.actions.isNotBlank()
}

fun FeedFilterWithRelations.hasStateSection(): Boolean = stateFilters.any { state: StateFilterEntity ->
    state.states.isNotBlank() || state.keep || state.behaviors.isNotBlank() || state.behaviorIds.isNotBlank()
}

fun FeedFilterWithRelations.matchesSectionTypes(sectionTypes: Set<FilterSelectorSectionType>): Boolean =
    if (sectionTypes.isEmpty()) {
        // With no section types selected, every filter matches.
        true
    } else {
        // The sections are combined with AND: {TEXT, STATE} rejects a filter that has text rows
        // only.
        sectionTypes.all { type ->
            when (type) {
                FilterSelectorSectionType.TEXT -> hasTextSection()
                FilterSelectorSectionType.EXTENDED -> hasExtendedSection()
                FilterSelectorSectionType.STATE -> hasStateSection()
            }
        }
    }

fun FeedFilterWithRelations.matchesSelectorFilters(
    selectorFilters: FilterSelectorFilterState,
    isBehaviorLinked: (FeedFilterWithRelations) -> Boolean
): Boolean =
    matchesSectionTypes(selectorFilters.sectionTypes) &&
        when (selectorFilters.behaviorLink) {
            // Because of the && above, isBehaviorLinked runs only when the sections match and a
            // link option is set.
            BehaviorLinkSelectorFilter.LINKED -> isBehaviorLinked(this)
            BehaviorLinkSelectorFilter.NOT_LINKED -> !isBehaviorLinked(this)
            null -> true
        }
