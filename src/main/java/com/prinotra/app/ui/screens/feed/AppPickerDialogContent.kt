/*
 * Shows a dialog where the user picks installed apps by package name, and returns the chosen set
 * to the caller. The list is built from `apps`, then filtered by a search box and three toggles,
 * and sorted. Picks are kept in a draft set that starts from `selectedPackageNames`. The draft
 * reaches the caller only through `onSaveSelection`, which is called by the Save button or by any
 * dismiss request from outside the dialog. The Dismiss button calls `onDismiss` and does not pass
 * the draft back.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.layout.ScrollableListWithControls
import kotlinx.coroutines.launch

@Composable
internal fun AppPickerDialog(
    apps: List<InstalledAppOption>,
    selectedPackageNames: Set<String>,
    capturedPackageNames: Set<String>,
    resolveText: (String, String) -> String,
    onSaveSelection: (Set<String>) -> Unit,
    onDismiss: () -> Unit
) {
    // The query and the three toggles use `rememberSaveable`, so they survive activity recreation,
    // such as a rotation. The draft selection below uses plain `remember`, so on recreation it
    // goes back to `selectedPackageNames`.
    val query = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val dialogScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    var showSelectedOnly by rememberSaveable { mutableStateOf(false) }
    var showWithNotificationsOnly by rememberSaveable { mutableStateOf(false) }
    var hideSystemPackages by rememberSaveable { mutableStateOf(false) }
    // The draft is keyed on `selectedPackageNames`. If the caller passes a new set, the draft is
    // rebuilt from it and any unsaved picks are lost.
    val draftSelectedPackageNamesState = remember(selectedPackageNames) { mutableStateOf(selectedPackageNames) }
    // The delegate gives local reads. The `MutableState` holder itself is still passed to the list
    // content below, so the list and this function share one draft.
    var draftSelectedPackageNames by draftSelectedPackageNamesState
    // Filters are applied in order (search, selected, captured, system), and then the list is
    // sorted. Each filter lets every app through while its toggle is off, or while the query is
    // empty.
    val runtimeFilteredApps = remember(query.value, apps, selectedPackageNames, capturedPackageNames, showSelectedOnly, showWithNotificationsOnly, hideSystemPackages) {
        // The query is trimmed and lowercased, and then matched as a substring of the lowercased
        // label or package name. For example, "  Mail " becomes "mail", which matches a label of
        // "Mailbox".
        val normalized = query.value.trim().lowercase()
        apps
            .asSequence()
            .filter { app ->
                normalized.isEmpty() ||
                    app.displayLabel.lowercase().contains(normalized) ||
                    app.packageName.lowercase().contains(normalized)
            }
            .filter { app ->
                !showSelectedOnly || draftSelectedPackageNames.contains(app.packageName)
            }
            .filter { app ->
                !showWithNotificationsOnly || app.packageName in capturedPackageNames || draftSelectedPackageNames.contains(app.packageName)
            }
            .filter { app ->
                !hideSystemPackages || !app.isSystemPackage
            }
            .sortedWith(compareBy<InstalledAppOption> { it.displayLabel.lowercase() }.thenBy { it.packageName })
            .toList()
    }
    // The jump controls appear only when the list overflows in at least one direction.
    val showControls = listState.canScrollBackward || listState.canScrollForward
    // Focus is cleared with `force = true` before the draft is handed over, so the search field
    // gives up focus and the keyboard closes while the dialog goes away. This clearing happens
    // only here, not in the Save button handler.
    val saveSelection = {
        focusManager.clearFocus(force = true)
        onSaveSelection(draftSelectedPackageNames)
    }

    // A back press or a tap outside the dialog goes through `saveSelection`, so the draft is kept
    // rather than thrown away.
    Dialog(onDismissRequest = saveSelection) {
        Surface {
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
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        AppText(resolveText("app.filter.picker.search", "Search apps"))
                    },
                    placeholder = {
                        AppText("Name or package")
                    },
                    trailingIcon = {
                        if (query.value.isNotEmpty()) {
                            // Clearing the query shows every app again, subject to the active
                            // toggles.
                            IconButton(onClick = { query.value = "" }) {
                                Icon(Icons.Outlined.Close, contentDescription = "Clear search")
                            }
                        }
                    },
                    singleLine = true
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each toggle flips its saved flag. The flags are keys of the `remember` block
                    // above, so each flip rebuilds the filtered list.
                    CompactPriorityOption(
                        label = "Selected",
                        selected = showSelectedOnly,
                        onClick = { showSelectedOnly = !showSelectedOnly },
                        modifier = Modifier.weight(1f)
                    )
                    CompactPriorityOption(
                        label = resolveText("app.filter.captured", "Captured"),
                        selected = showWithNotificationsOnly,
                        onClick = { showWithNotificationsOnly = !showWithNotificationsOnly },
                        modifier = Modifier.weight(1f)
                    )
                    CompactPriorityOption(
                        label = "Hide system",
                        selected = hideSystemPackages,
                        onClick = { hideSystemPackages = !hideSystemPackages },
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
                    // This count shows how many apps pass the filters. The count on its right is
                    // the size of the whole draft, including picks that are currently filtered
                    // out.
                    AppText(
                        text = "${runtimeFilteredApps.size} apps",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    AppText(
                        text = "${draftSelectedPackageNames.size} selected",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                ScrollableListWithControls(
                    listState = listState,
                    itemCount = runtimeFilteredApps.size,
                    showControls = showControls,
                    onJumpToTop = {
                        dialogScope.launch {
                            listState.animateScrollToItem(0)
                        }
                    },
                    onJumpToBottom = {
                        dialogScope.launch {
                            // The empty-list check is needed because `lastIndex` is -1 on an empty
                            // list, and -1 is not a valid target for `animateScrollToItem`.
                            if (runtimeFilteredApps.isNotEmpty()) {
                                listState.animateScrollToItem(runtimeFilteredApps.lastIndex)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false),
                    6.dp,
                    6.dp
                ) {
                    // `AppPickerListContent` returns a composable function, which the trailing
                    // `()` calls at once inside the list slot. It gets the same `listState`, so
                    // the jump buttons scroll the list that is shown.
                    AppPickerListContent(
                        listState = listState,
                        filteredApps = runtimeFilteredApps,
                        draftSelectedPackageNames = draftSelectedPackageNamesState,
                        resolveText = resolveText
                    )()
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Save passes the current draft straight to the caller, without clearing focus
                    // first.
                    Button(onClick = { onSaveSelection(draftSelectedPackageNames) }) {
                        AppText(resolveText("app.filter.picker.save", "Save"))
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Dismiss skips the draft entirely. Whatever the caller does in `onDismiss`
                    // decides whether earlier picks stay.
                    TextButton(onClick = onDismiss) {
                        AppText(resolveText("app.filter.picker.cancel", "Dismiss"))
                    }
                }
            }
        }
    }
}
