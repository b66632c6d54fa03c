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

/**
 * Renders the filtered app list; checkbox state lives in the shared draft set, so toggles stay
 * uncommitted until saved. The caller's listState keeps scroll position across recompositions.
 */
class AppPickerListContent(
    private val listState: LazyListState,
    private val filteredApps: List<InstalledAppOption>,
    private val draftSelectedPackageNames: MutableState<Set<String>>,
    private val resolveText: (String, String) -> String
) {
    @Composable
    operator fun invoke() {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 10.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = AppPickerListItems(
                filteredApps = filteredApps,
                draftSelectedPackageNames = draftSelectedPackageNames,
                resolveText = resolveText
            )
        )
    }
}
