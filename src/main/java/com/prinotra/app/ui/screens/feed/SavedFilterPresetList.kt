/*
 * Shows saved filter presets in a full-width scrolling list whose rows come from
 * savedFilterPresetsContent. The function itself only passes its inputs along: the lookup maps,
 * the text resolver, the callbacks and two mutable states. Because the caller owns those states,
 * the expanded and pending-delete names outlive this list. The caller also owns the LazyListState
 * that holds the scroll position.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations

@Composable
internal fun SavedFilterPresetList(
    listState: LazyListState,
    filteredPresets: List<FeedFilterWithRelations>,
    nonDeletableFilterNames: Set<String>,
    linkedBehaviorByFilterName: Map<String, String>,
    appLabelCache: Map<String, String>,
    resolveText: (String, String) -> String,
    expandedFilterName: MutableState<String?>,
    onSelectFilter: (String) -> Unit,
    filterMatchCounts: Map<String, Int>,
    onOpenLinkedBehavior: (String) -> Unit,
    onCreateBehaviorFromFilter: (String) -> Unit,
    pendingDeleteName: MutableState<String?>
) {
    // The end padding is 10 dp. The scroll position lasts as long as the caller keeps passing the
    // same LazyListState.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 10.dp),
        state = listState,
        content = {
          savedFilterPresetsContent(
            filteredPresets = filteredPresets,
            nonDeletableFilterNames = nonDeletableFilterNames,
            linkedBehaviorByFilterName = linkedBehaviorByFilterName,
            appLabelCache = appLabelCache,
            resolveText = resolveText,
            expandedFilterNameState = expandedFilterName,
            onSelectFilter = onSelectFilter,
            filterMatchCounts = filterMatchCounts,
            onOpenLinkedBehavior = onOpenLinkedBehavior,
            onCreateBehaviorFromFilter = onCreateBehaviorFromFilter,
            pendingDeleteNameState = pendingDeleteName
          )
        }
    )
}
