/*
 * Renders a collapsible filter card that combines a free-text search field with selector filters
 * over section types and a behavior link, and counts how many of those filters are active. The
 * count drives the card's summary text and decides whether a reset action is passed on. No state
 * is kept here: each control reports a new value through onSearchQueryChange or
 * onSelectorFiltersChange, and the caller passes it back in on the next composition. Selector
 * changes are made on copies of FilterSelectorFilterState, and every visible string goes through
 * resolveText with an English fallback.
 */
package com.prinotra.app.ui.components.filters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppText

/**
 * Adds one for a non-blank query, one per selected section type and one for a set behavior link;
 * for example, query "ab" with two sections and LINKED gives 4, while a whitespace-only query adds
 * nothing.
 */
fun activeSelectorFilterCount(
    searchQuery: String,
    selectorFilters: FilterSelectorFilterState
): Int {
    var count = 0
    if (searchQuery.isNotBlank()) count++
    count += selectorFilters.sectionTypes.size
    if (selectorFilters.behaviorLink != null) count++
    return count
}

@Composable
fun FilterSelectorExpandableFiltersBlock(
    expanded: Boolean,
    onToggle: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    selectorFilters: FilterSelectorFilterState,
    onSelectorFiltersChange: (FilterSelectorFilterState) -> Unit,
    resolveText: (key: String, fallback: String) -> String,
    modifier: Modifier = Modifier,
    searchLabel: String? = null,
    searchPlaceholder: String? = null
) {
    // Explicitly passed label and placeholder take priority, so resolveText is only consulted for
    // the ones left null.
    val resolvedSearchLabel = searchLabel ?: resolveText("app.common.search", "Search")
    val resolvedSearchPlaceholder =
        searchPlaceholder ?: resolveText("app.filter.field.name", "Filter name")
    // Recomputed on every recomposition from the current arguments, so the summary and the reset
    // action always follow the latest query and selector state.
    val activeCount = activeSelectorFilterCount(searchQuery = searchQuery, selectorFilters = selectorFilters)
    AppCard(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        containerColor = MaterialTheme.colorScheme.secondaryContainer
    ) {
        ExpandableFilterSection(
            title = resolveText("app.filter.title", "Filters"),
            expanded = expanded,
            onToggle = onToggle,
            summary = if (activeCount == 0) {
                resolveText("app.filter.message.no_filters", "No filters")
            } else {
                // The "{count}" token is replaced textually, so 3 active filters yields "3
                // filter(s) active"; a resolved template without that token shows no number.
                resolveText(
                    "app.filter.message.active_count_template",
                    "{count} filter(s) active"
                ).replace("{count}", activeCount.toString())
            },
            modifier = Modifier.padding(horizontal = 8.dp),
            onReset = if (activeCount > 0) {
                {
                    // Reset clears both halves of the filter together; when activeCount is zero,
                    // onReset is null rather than a callback.
                    onSearchQueryChange("")
                    // The selector state is replaced with a default-constructed
                    // FilterSelectorFilterState instead of being edited field by field.
                    onSelectorFiltersChange(FilterSelectorFilterState())
                }
            } else {
                null
            }
        ) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                label = { AppText(resolvedSearchLabel) },
                placeholder = { AppText(resolvedSearchPlaceholder) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // Shown whenever the query is non-empty, so a whitespace-only query offers
                        // a clear button even though activeSelectorFilterCount does not count it.
                        IconButton(onClick = { onSearchQueryChange("") }) {
                            Icon(
                                imageVector = Icons.Filled.Clear,
                                contentDescription = resolveText("app.common.clear", "Clear")
                            )
                        }
                    }
                },
                singleLine = true
            )
            FilterSelectorMetaFilterBar(
                selectorFilters = selectorFilters,
                onSelectorFiltersChange = onSelectorFiltersChange,
                resolveText = resolveText
            )
        }
    }
}

@Composable
fun FilterSelectorMetaFilterBar(
    selectorFilters: FilterSelectorFilterState,
    onSelectorFiltersChange: (FilterSelectorFilterState) -> Unit,
    resolveText: (key: String, fallback: String) -> String,
    modifier: Modifier = Modifier
) {
    // With zero spacing the option rows sit directly against each other.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start
    ) {
        CompactFilterOptionRow(
            title = resolveText("app.filter.selector.sections_match_all", "Sections (match all)")
        ) {
            // One option per enum entry, any number selectable at once; the when below is
            // exhaustive, so a new entry needs its own label branch to compile.
            FilterSelectorSectionType.entries.forEach { sectionType ->
                CompactFilterOption(
                    label = when (sectionType) {
                        FilterSelectorSectionType.TEXT -> resolveText(
                            "app.filter.section.text",
                            "Text filters"
                        )
                        FilterSelectorSectionType.EXTENDED -> resolveText(
                            "app.filter.section.extended",
                            "Extended filters"
                        )
                        FilterSelectorSectionType.STATE -> resolveText(
                            "app.filter.section.state",
                            "State filters"
                        )
                    },
                    selected = selectorFilters.sectionTypes.contains(sectionType),
                    onClick = {
                        val newSections = selectorFilters.sectionTypes.toMutableSet()
                        if (newSections.contains(sectionType)) {
                            // Works on a mutable copy of the set, so the incoming state object is
                            // left unchanged and a new one is sent through copy().
                            newSections.remove(sectionType)
                        } else {
                            newSections.add(sectionType)
                        }
                        onSelectorFiltersChange(selectorFilters.copy(sectionTypes = newSections))
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // Behavior link is single-choice: picking one option replaces the other, and picking the
        // selected one clears it.
        CompactFilterOptionRow(
            title = resolveText("app.filter.selector.behavior_link", "Behavior link (one)")
        ) {
            CompactFilterOption(
                label = resolveText("app.filter.selector.linked", "Linked"),
                selected = selectorFilters.behaviorLink == BehaviorLinkSelectorFilter.LINKED,
                onClick = {
                    onSelectorFiltersChange(
                        selectorFilters.copy(
                            behaviorLink = if (selectorFilters.behaviorLink == BehaviorLinkSelectorFilter.LINKED) {
                                // Tapping LINKED again sets behaviorLink to null, which removes it
                                // from the active count.
                                null
                            } else {
                                BehaviorLinkSelectorFilter.LINKED
                            }
                        )
                    )
                },
                modifier = Modifier.weight(1f)
            )
            // Mirrors the LINKED option with NOT_LINKED, so at most one of the two is ever shown
            // as selected.
            CompactFilterOption(
                label = resolveText("app.filter.selector.not_linked", "Not linked"),
                selected = selectorFilters.behaviorLink == BehaviorLinkSelectorFilter.NOT_LINKED,
                onClick = {
                    onSelectorFiltersChange(
                        selectorFilters.copy(
                            behaviorLink = if (selectorFilters.behaviorLink == BehaviorLinkSelectorFilter.NOT_LINKED) {
                                null
                            } else {
                                BehaviorLinkSelectorFilter.NOT_LINKED
                            }
                        )
                    )
                },
                modifier = Modifier.weight(1f)
            )
        }
    }
}
