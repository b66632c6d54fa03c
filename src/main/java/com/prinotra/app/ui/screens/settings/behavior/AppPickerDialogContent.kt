/*
 * Renders the body of an application-picker dialog: a title, a search field, three toggle filters,
 * two counts, a scrolling list of app rows and Done/Cancel buttons. All state is hoisted, so the
 * caller owns the query, the three filter flags and a draft set of selected package names, and
 * this composable only reads and writes those MutableState holders. Nothing here narrows the list
 * by the query or the flags; the rows and the app count come straight from filteredApps. Row taps
 * change the draft set, and that set leaves this composable only when Done passes it to
 * onSaveSelection.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.ui.screens.feed.InstalledAppOption
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.localization.formatLocalizedTemplate

/**
 * Every resolveText call pairs a dotted key with English default text, and how a key turns into
 * the shown string is left to the caller's function.
 */
@Composable
internal fun AppPickerDialogContent(
    resolveText: (String, String) -> String,
    queryState: MutableState<String>,
    showSelectedOnlyState: MutableState<Boolean>,
    showWithNotificationsOnlyState: MutableState<Boolean>,
    hideSystemPackagesState: MutableState<Boolean>,
    filteredApps: List<InstalledAppOption>,
    draftSelectedPackageNamesState: MutableState<Set<String>>,
    onSaveSelection: (Set<String>) -> Unit,
    onDismiss: () -> Unit
) {
    // The 760.dp height cap works together with the list's weight(1f, fill = false) below, so a
    // long list scrolls inside the cap instead of pushing the button row out of view.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 760.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppText(
            text = resolveText("app.filter.picker.applications", "Select applications"),
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.titleLarge
        )
        // Each keystroke is written straight into queryState, so the caller sees every
        // intermediate query.
        OutlinedTextField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = {
                AppText(
                    text = resolveText("app.filter.picker.search_label", "Search"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            placeholder = {
                AppText(
                    text = resolveText("app.filter.picker.search_placeholder", "Search applications"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            trailingIcon = {
                if (queryState.value.isNotBlank()) {
                    // The clear button appears only while the query has non-whitespace text, so a
                    // query of only spaces shows no button even though the field still holds those
                    // spaces.
                    IconButton(
                        onClick = { queryState.value = "" }
                    ) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = resolveText("common.clear", "Clear")
                        )
                    }
                }
            },
            singleLine = true
        )
        // The three toggles share the row width equally through weight(1f), and each one simply
        // inverts its own flag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CompactPriorityOption(
                label = resolveText("app.filter.picker.selected", "Selected"),
                selected = showSelectedOnlyState.value,
                onClick = { showSelectedOnlyState.value = !showSelectedOnlyState.value },
                modifier = Modifier.weight(1f)
            )
            CompactPriorityOption(
                label = resolveText("app.filter.captured", "Captured"),
                selected = showWithNotificationsOnlyState.value,
                onClick = { showWithNotificationsOnlyState.value = !showWithNotificationsOnlyState.value },
                modifier = Modifier.weight(1f)
            )
            CompactPriorityOption(
                label = resolveText("app.filter.picker.hide_system", "Hide system"),
                selected = hideSystemPackagesState.value,
                onClick = { hideSystemPackagesState.value = !hideSystemPackagesState.value },
                modifier = Modifier.weight(1f)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is filteredApps.size, so it tracks whatever list the caller passed. For
            // example, with 12 apps the default template gives "12 apps" once {count} is replaced.
            AppText(
                text = formatLocalizedTemplate(
                    resolveText("app.filter.picker.apps_count_template", "{count} apps"),
                    mapOf("count" to filteredApps.size.toString())
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The count is the size of the whole draft set, including packages that the current
            // filters hide. It can therefore exceed the number of rows shown.
            AppText(
                text = formatLocalizedTemplate(
                    resolveText("app.filter.picker.selected_count_template", "{count} selected"),
                    mapOf("count" to draftSelectedPackageNamesState.value.size.toString())
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // With fill = false the list takes only the height its rows need when they are few. When
        // there are many rows, it takes no more than the space left under the height cap.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The rows receive the draft state itself, so a tap on a row updates the same set that
            // the selected count reads and that Done saves.
            appPickerAppRows(filteredApps, draftSelectedPackageNamesState)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Done hands over the draft set as it stands. This composable does not close the
            // dialog itself, so whether saving also dismisses it is up to onSaveSelection.
            Button(
                onClick = { onSaveSelection(draftSelectedPackageNamesState.value) }
            ) {
                AppText(
                    text = resolveText("common.done", "Done"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Cancel calls onDismiss without saving, and the draft state is not reset here.
            // Whether those edits carry over to the next opening depends on whoever owns
            // draftSelectedPackageNamesState.
            TextButton(onClick = onDismiss) {
                AppText(
                    text = resolveText("common.cancel", "Cancel"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
