/*
 * Renders saved feed filter presets as lazy list items, one card per preset. Each item works out
 * whether it can be deleted, whether it is expanded, its linked behavior and a text recap, then
 * hands these to SavedFilterRow together with the caller's shared state holders. The expanded and
 * pending-delete names live in MutableState objects shared by every item, so expansion is tracked
 * by a single name. A per-item Animatable drives a black overlay drawn over the card.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.decodeTextFilterRegex
import com.prinotra.app.ui.components.cards.AppCard

internal fun LazyListScope.savedFilterPresetsContent(
    filteredPresets: List<FeedFilterWithRelations>,
    nonDeletableFilterNames: Set<String>,
    linkedBehaviorByFilterName: Map<String, String>,
    appLabelCache: Map<String, String>,
    resolveText: (String, String) -> String,
    expandedFilterNameState: MutableState<String?>,
    onSelectFilter: (String) -> Unit,
    filterMatchCounts: Map<String, Int>,
    onOpenLinkedBehavior: (String) -> Unit,
    onCreateBehaviorFromFilter: (String) -> Unit,
    pendingDeleteNameState: MutableState<String?>
) {
    // Keying by id keeps each item's remembered values, such as the recap and the Animatable, with
    // the same preset when the list is filtered or reordered.
    items(
        items = filteredPresets,
        key = { it.id }
    ) { item ->
        val name = item.name
        // Names in nonDeletableFilterNames get canDelete false; every other name is treated as
        // deletable.
        val isDeletable = name !in nonDeletableFilterNames
        // Expansion is matched by name, not id, so two presets sharing a name would expand
        // together, and a null state leaves every card collapsed.
        val isExpanded = expandedFilterNameState.value == name
        // A missing map entry gives null, which is passed to the row as linkedBehaviorId.
        val linkedBehavior = linkedBehaviorByFilterName[name]
        // The recap decodes every pattern and label, so it is recomputed only when the preset or
        // the label cache changes.
        val recap = remember(item, appLabelCache) { filterPresetRecap(item, appLabelCache) }
        val actionLabel = resolveText("app.filter.action.apply", "Apply filter")
        // Starts at 0, so no overlay is drawn at first, and it is reset whenever the name changes.
        // SavedFilterRow receives it as pressDarken, together with the coroutine scope that
        // animates it.
        val collapseProgress = remember(name) { Animatable(0f) }
        val coroutineScope = rememberCoroutineScope()
        val haptic = LocalView.current
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clip(MaterialTheme.shapes.medium),
            contentAlignment = Alignment.TopStart,
        ) {
            AppCard(
                modifier = Modifier.fillMaxWidth(),
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                content = {
                    SavedFilterRow(
                        applyLabel = actionLabel,
                        filterName = name,
                        isExpanded = isExpanded,
                        recap = recap,
                        linkedBehaviorId = linkedBehavior,
                        filterMatchCounts = filterMatchCounts,
                        canDelete = isDeletable,
                        pressScope = coroutineScope,
                        pressDarken = collapseProgress,
                        view = haptic,
                        pendingDeleteName = pendingDeleteNameState,
                        expandedFilterName = expandedFilterNameState,
                        resolveText = resolveText,
                        onSelectFilter = onSelectFilter,
                        onOpenLinkedBehavior = onOpenLinkedBehavior,
                        onCreateBehaviorFromFilter = onCreateBehaviorFromFilter,
                    )
                },
            )
            // Dims the card while the collapse animation runs
            val overlayAlpha = collapseProgress.value * 0.35f
            // Progress 1 gives alpha 0.35, while progress 0.002 gives 0.0007, which falls below
            // the threshold. Skipping the overlay in that case avoids drawing a nearly invisible
            // layer.
            if (overlayAlpha > 0.001f) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = overlayAlpha)),
                )
            }
        }
    }
}

/** One line per OR block: its decoded title/text patterns and extended selections. */
private fun filterPresetRecap(item: FeedFilterWithRelations, appLabelCache: Map<String, String>): String =
    (item.textFilters.sortedBy { it.orIndex }.map { listOf(it.title, it.text).map { raw -> decodeTextFilterRegex(raw).joinToString(" ") { m -> m.value } }.filter(String::isNotBlank).joinToString(" · ") } +
        item.extendedOrdered.map { ext ->
            (item.decodeList(ext.appPackages).map { appLabelCache[it] ?: it } + item.decodeList(ext.categories) +
                item.decodeList(ext.origins) + item.decodeList(ext.channelIds) + item.decodeList(ext.actions)).joinToString(", ")
        })
        .filter { it.isNotBlank() }
        .joinToString("\n")
