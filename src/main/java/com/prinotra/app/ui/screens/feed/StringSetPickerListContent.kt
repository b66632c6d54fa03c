/*
 * Renders the filtered options as a lazy, vertically spaced list driven by the caller's
 * LazyListState. Each row goes to StringSetPickerItem, along with the shared draft selection and
 * the label maps.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun StringSetPickerListContent(
    listState: LazyListState,
    filteredValues: List<String>,
    unavailableValues: Set<String>,
    draftSelectedValues: MutableState<Set<String>>,
    optionLabels: Map<String, String>,
    resolveText: (String, String) -> String,
    optionSecondaryLabels: Map<String, String>,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 10.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each option string is its own key, so rows keep their state when the filter changes. The
        // strings in filteredValues must be unique, because LazyColumn throws on duplicate keys.
        items(
            count = filteredValues.size,
            key = { idx -> filteredValues[idx] },
        ) { idx -> StringSetPickerItem(filteredValues, idx, unavailableValues, draftSelectedValues, optionLabels, resolveText, optionSecondaryLabels) }
    }
}
