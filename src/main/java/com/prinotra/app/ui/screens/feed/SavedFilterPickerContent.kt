/*
 * Renders the body of a dialog for opening a saved feed filter. It shows a title, a user/system
 * origin toggle in developer mode, a collapsible selector-filter block, a scrollable preset list
 * and a close button. All state comes in as caller-owned MutableState holders, so chip clicks,
 * query edits and section changes write straight back to the caller. The list rows are drawn by
 * SavedFilterPresetList. The jump-to-top and jump-to-end controls run their scroll animations in
 * dialogScope.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.filters.FilterSelectorFilterState
import com.prinotra.app.ui.components.filters.FilterSelectorExpandableFiltersBlock
import com.prinotra.app.ui.components.filters.FilterSelectorSectionType
import com.prinotra.app.ui.components.layout.ScrollableListWithControls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The presets are shown exactly as given in filteredPresets. The query and the section flags are
 * only written here, not applied to the list.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun SavedFilterPickerContent(
    resolveText: (String, String) -> String,
    developersModeEnabled: Boolean,
    isSelectorFiltersExpanded: MutableState<Boolean>,
    query: MutableState<String>,
    selectorFilters: FilterSelectorFilterState,
    sectionTextSelected: MutableState<Boolean>,
    sectionExtendedSelected: MutableState<Boolean>,
    sectionStateSelected: MutableState<Boolean>,
    behaviorLinkFilterKey: MutableState<String>,
    listState: LazyListState,
    filteredPresets: List<FeedFilterWithRelations>,
    selectedOriginView: MutableState<SavedObjectOriginView>,
    showControls: MutableState<Boolean>,
    dialogScope: CoroutineScope,
    nonDeletableFilterNames: Set<String>,
    linkedBehaviorByFilterName: Map<String, String>,
    appLabelCache: Map<String, String>,
    expandedFilterName: MutableState<String?>,
    onSelectFilter: (String) -> Unit,
    filterMatchCounts: Map<String, Int>,
    onOpenLinkedBehavior: (String) -> Unit,
    onCreateBehaviorFromFilter: (String) -> Unit,
    pendingDeleteName: MutableState<String?>,
    onDismiss: () -> Unit
) {
    // The 560dp height cap works with the list's weight(1f, fill = false). A long list shrinks to
    // leave room for the title and close button, while a short list keeps its natural height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 560.dp)
            .padding(16.dp)
    ) {
        AppText(
            resolveText("app.filter.open_saved", "Open saved filter"),
            Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.titleLarge
        )
        // Outside developer mode the chips are not shown, and nothing here changes
        // selectedOriginView.
        if (developersModeEnabled) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The two chips behave like radio buttons. A click always sets its own origin and
                // never clears it, so clicking a selected chip changes nothing.
                FilterChip(
                    selected = selectedOriginView.value == SavedObjectOriginView.USER,
                    onClick = { selectedOriginView.value = SavedObjectOriginView.USER },
                    label = { AppText(resolveText("app.filter.origin.user", "User")) }
                )
                FilterChip(
                    selected = selectedOriginView.value == SavedObjectOriginView.SYSTEM,
                    onClick = { selectedOriginView.value = SavedObjectOriginView.SYSTEM },
                    label = { AppText(resolveText("app.filter.origin.system", "System")) }
                )
            }
        }
        // Arguments are passed by position: expanded flag, expand toggle, query, query setter,
        // filter state, change callback, text resolver.
        FilterSelectorExpandableFiltersBlock(
            isSelectorFiltersExpanded.value,
            { isSelectorFiltersExpanded.value = !isSelectorFiltersExpanded.value },
            query.value,
            { query.value = it },
            selectorFilters,
            { changed ->
                // The section selection and the behavior link filter follow the chosen selector filters
                sectionTextSelected.value = FilterSelectorSectionType.TEXT in changed.sectionTypes
                // Each flag is set separately from the section set, so any mix can be true. An
                // empty set clears all three flags.
                sectionExtendedSelected.value = FilterSelectorSectionType.EXTENDED in changed.sectionTypes
                sectionStateSelected.value = FilterSelectorSectionType.STATE in changed.sectionTypes
                // When no behavior link is chosen, the key becomes an empty string rather than
                // null.
                behaviorLinkFilterKey.value = changed.behaviorLink?.name.orEmpty()
            },
            resolveText
        )
        // The item count and the showControls flag are passed on to the list wrapper. The end
        // target uses lastIndex clamped to 0, so an empty list gives index 0 instead of -1.
        ScrollableListWithControls(
            listState,
            filteredPresets.size,
            showControls.value,
            { dialogScope.launch { listState.animateScrollToItem(0) } },
            { dialogScope.launch { listState.animateScrollToItem(filteredPresets.lastIndex.coerceAtLeast(0)) } },
            Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
            6.dp,
            6.dp
        ) {
            // The list gets the expandedFilterName and pendingDeleteName holders. Row expansion
            // and a pending delete are recorded in caller state from inside the list.
            SavedFilterPresetList(
                listState,
                filteredPresets,
                nonDeletableFilterNames,
                linkedBehaviorByFilterName,
                appLabelCache,
                resolveText,
                expandedFilterName,
                onSelectFilter,
                filterMatchCounts,
                onOpenLinkedBehavior,
                onCreateBehaviorFromFilter,
                pendingDeleteName
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End
        ) {
            // Close only calls onDismiss and resets none of the state passed in.
            TextButton(onClick = onDismiss) {
                AppText(resolveText("app.action.close", "Close"))
            }
        }
    }
}
