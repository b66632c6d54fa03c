/*
 * Shows the filtered installed apps as a scrollable, evenly spaced column of selectable rows tied
 * to one shared draft selection. AppPickerListContent owns the layout and the supplied scroll
 * state, and hands the row builder from AppPickerListItems to the LazyColumn. Each row reads the
 * draft set to decide its checkbox. Both the row tap and the checkbox send their changes into that
 * same MutableState, so writing a new set there recomposes the visible checkboxes. Nothing is
 * saved here; the draft stays in the state until a caller reads it.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.foundation.clickable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppPickerListContent(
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

/** One row per app: a checkbox with the app's label and package; a tap toggles it in the draft. */
internal fun AppPickerListItems(
    filteredApps: List<InstalledAppOption>,
    draftSelectedPackageNames: MutableState<Set<String>>,
    resolveText: (String, String) -> String,
): androidx.compose.foundation.lazy.LazyListScope.() -> Unit = {
    items(filteredApps.size, key = { filteredApps[it].packageName }) { index ->
        val app = filteredApps[index]
        // Keying rows by packageName keeps each row's identity when the filter changes, so scroll
        // position follows the app; two entries with the same package name would give duplicate
        // keys, which LazyColumn rejects.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = TogglePackageSelection(app, draftSelectedPackageNames)),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            androidx.compose.material3.Checkbox(
                checked = app.packageName in draftSelectedPackageNames.value,
                onCheckedChange = TogglePackageSelectionChanged(app, draftSelectedPackageNames),
            )
            androidx.compose.foundation.layout.Column {
                com.prinotra.app.ui.components.controls.AppText(app.displayLabel)
                com.prinotra.app.ui.components.controls.AppText(app.packageName, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            }
        }
    }
}
