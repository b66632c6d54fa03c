/*
 * Shows a dialog for choosing a subset of strings from a list, with search, filter toggles,
 * selection counts, a checkbox list and Save/Cancel buttons. StringSetPickerDialog remembers the
 * state holders (query, draft selection, toggles, list position), computes the filtered list, and
 * passes both to StringSetPickerDialogContent, which only renders them and writes user input back
 * into the same holders. Each such write recomposes the wrapper, which filters again and sends the
 * new list down. All edits go to a draft set. The caller receives the draft only through
 * onSaveSelection when Save is pressed, while Cancel and dialog dismissal call onDismiss.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.layout.ScrollableListWithControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Does no filtering of its own: filteredValues must already reflect the query and toggles, because
 * this function only reads and writes the MutableState holders owned by its caller.
 */
@Composable
internal fun StringSetPickerDialogContent(
    title: String,
    showUserSystemSwitcher: Boolean,
    developersModeEnabled: Boolean,
    searchPlaceholder: String?,
    query: MutableState<String>,
    filteredValues: List<String>,
    emptyMessage: String,
    listState: LazyListState,
    selectedOriginView: SavedObjectOriginView,
    onSelectOriginView: (SavedObjectOriginView) -> Unit,
    resolveText: (String, String) -> String,
    searchLabel: String,
    showSelectedOnly: MutableState<Boolean>,
    withNotificationsSet: Set<String>?,
    withNotificationsLocked: Boolean,
    lockedWithNotificationsTip: String,
    lockedTipSequence: MutableState<Int>,
    showWithNotificationsOnly: MutableState<Boolean>,
    draftSelectedValues: MutableState<Set<String>>,
    showControls: MutableState<Boolean>,
    dialogScope: CoroutineScope,
    unavailableValues: Set<String>,
    optionLabels: Map<String, String>,
    optionSecondaryLabels: Map<String, String>,
    onSaveSelection: (Set<String>) -> Unit,
    onDismiss: () -> Unit
) {
            // The 760dp cap combines with the list's weight(fill = false) below, so a long list
            // shrinks to the space left under the cap while the header and buttons stay visible.
            Column(modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 760.dp)
                .padding(16.dp)) {
                AppText(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 12.dp))
                // Both flags must be true, and StringSetPickerDialog passes false for each, so the
                // switcher appears only for other callers.
                if (showUserSystemSwitcher && developersModeEnabled) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The chips only report clicks through onSelectOriginView; which chip
                        // looks selected depends entirely on the selectedOriginView value passed
                        // back in.
                        FilterChip(
                            selected = selectedOriginView == SavedObjectOriginView.USER,
                            onClick = { onSelectOriginView(SavedObjectOriginView.USER) },
                            label = {
                                Text(resolveText("save.user_items", "User"))
                            }
                        )
                        FilterChip(
                            selected = selectedOriginView == SavedObjectOriginView.SYSTEM,
                            onClick = { onSelectOriginView(SavedObjectOriginView.SYSTEM) },
                            label = {
                                Text(resolveText("save.system_items", "System"))
                            }
                        )
                    }
                }
                // Each keystroke writes query, which the wrapper reads to filter again, so the
                // list narrows while the user types.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    label = { Text(searchLabel) },
                    placeholder = searchPlaceholder?.let { { Text(it) } },
                    trailingIcon = {
                        if (query.value.isNotEmpty()) {
                            // The clear button appears only for a non-empty query, and clearing it
                            // removes the text filter in the next recomposition.
                            IconButton(onClick = { query.value = "" }) {
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = resolveText("common.clear", "Clear")
                                )
                            }
                        }
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The wrapper filters this against the draft rather than the saved selection,
                    // so when this toggle is on, unchecking a row makes it leave the list at once.
                    CompactPriorityOption(
                        label = resolveText("app.filter.show_selected", "Show selected"),
                        selected = showSelectedOnly.value,
                        onClick = {
                            showSelectedOnly.value = !showSelectedOnly.value
                        },
                        modifier = Modifier.weight(1f)
                    )
                    // A null withNotificationsSet means no notification data, so the captured
                    // toggle is hidden and the wrapper's third filter lets every value through.
                    if (withNotificationsSet != null) {
                        CompactPriorityOption(
                            label = resolveText("app.filter.captured", "Captured"),
                            selected = withNotificationsLocked || showWithNotificationsOnly.value,
                            onClick = {
                                if (withNotificationsLocked) {
                                    // While locked, the chip always shows as selected and cannot
                                    // be switched off; a tap only raises this counter, so each tap
                                    // yields a new value even though the lock stays the same.
                                    lockedTipSequence.value += 1
                                } else {
                                    showWithNotificationsOnly.value = !showWithNotificationsOnly.value
                                }
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // "items" counts the filtered list but "selected" counts the whole draft, so
                    // the second number can be larger, e.g. 3 items shown while 5 are selected.
                    AppText("${filteredValues.size} items", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    AppText("${draftSelectedValues.value.size} selected", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Shown when the filters leave nothing, including the case where the combined list
                // is empty before any filter.
                if (filteredValues.isEmpty()) {
                    AppText(emptyMessage, modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // animateScrollToItem suspends, so both jumps launch on dialogScope. The
                    // bottom index is size − 1, e.g. 12 items scroll to index 11, and
                    // coerceAtLeast(0) keeps it from going negative.
                    ScrollableListWithControls(
                        listState = listState,
                        itemCount = filteredValues.size,
                        showControls = showControls.value,
                        onJumpToTop = { dialogScope.launch { listState.animateScrollToItem(0) } },
                        onJumpToBottom = { dialogScope.launch { listState.animateScrollToItem((filteredValues.size - 1).coerceAtLeast(0)) } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(weight = 1f, fill = false),
                        topControlPadding = 6.dp,
                        bottomControlPadding = 6.dp
                    ) {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(0.dp),
                            verticalArrangement = Arrangement.spacedBy(0.dp)
                        ) {
                            // Each string is its own key, and LazyColumn rejects duplicate keys;
                            // the wrapper's distinct() is what keeps the keys unique.
                            items(filteredValues, key = { it }) { item ->
                                val selectedEntry = draftSelectedValues.value.contains(item)
                                val unavailable = unavailableValues.contains(item)
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 44.dp)
                                        .padding(vertical = 0.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // A new set is built and assigned instead of changing the old
                                    // one in place, so the state holder gets a new value and
                                    // recomposes. Removal is always allowed, but adding is refused
                                    // for unavailable values, matching the disabled checkbox.
                                    Checkbox(
                                        checked = selectedEntry,
                                        onCheckedChange = {
                                            val next = draftSelectedValues.value.toMutableSet()
                                            if (selectedEntry) next.remove(item) else if (!unavailable) next.add(item)
                                            draftSelectedValues.value = next
                                        },
                                        enabled = !unavailable
                                    )
                                    // Without a label entry, the raw string is shown as its own
                                    // label.
                                    val label = optionLabels[item] ?: item
                                    val appLabel = optionSecondaryLabels[item]
                                    Column(
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(start = 8.dp, bottom = 0.dp)
                                    ) {
                                        // A row with a secondary label shows an "Application:"
                                        // block, then a "Label:" block only when a real label
                                        // exists. A row without one shows just the label with an
                                        // inline warning icon. The wrapper passes no secondary
                                        // labels, so from it only the last branch runs.
                                        if (appLabel != null) {
                                            Text(
                                                text = resolveText("app.label.application", "Application:"),
                                                style = MaterialTheme.typography.labelSmall,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                            Text(
                                                text = appLabel,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = if (unavailable) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                                maxLines = 2,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                            // Tests the map directly because label is never null
                                            // after the fallback above; this tells a real label
                                            // apart from the raw value.
                                            if (optionLabels[item] != null) {
                                                Text(
                                                    text = resolveText("app.label.label_prefix", "Label:"),
                                                    style = MaterialTheme.typography.labelSmall,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis,
                                                    modifier = Modifier.padding(top = 0.dp)
                                                )
                                                Text(
                                                    text = label,
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = if (unavailable) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                                    maxLines = 2,
                                                    overflow = TextOverflow.Ellipsis
                                                )
                                                // Here the warning icon sits inside the Column, so
                                                // it appears on its own line below the label rather
                                                // than beside it.
                                                if (unavailable) {
                                                    Icon(Icons.Default.Warning, contentDescription = resolveText("common.hint", "Hint"), tint = MaterialTheme.colorScheme.error, modifier = Modifier.padding(start = 6.dp))
                                                }
                                            } else {
                                                // With no real label, the raw value is shown in the
                                                // stronger onSurface color instead of the two-part
                                                // layout.
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    if (unavailable) {
                                                        Icon(Icons.Default.Warning, contentDescription = resolveText("common.hint", "Hint"), tint = MaterialTheme.colorScheme.error, modifier = Modifier.padding(end = 6.dp))
                                                    }
                                                    Text(
                                                        text = label,
                                                        style = MaterialTheme.typography.bodySmall,
                                                        color = if (unavailable) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                                        maxLines = 2,
                                                        overflow = TextOverflow.Ellipsis
                                                    )
                                                }
                                            }
                                        } else {
                                            // The same icon-then-text layout as the branch without
                                            // a label above, used when no secondary label exists.
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                if (unavailable) {
                                                    Icon(Icons.Default.Warning, contentDescription = resolveText("common.hint", "Hint"), tint = MaterialTheme.colorScheme.error, modifier = Modifier.padding(end = 6.dp))
                                                }
                                                Text(
                                                    text = label,
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = if (unavailable) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                                    maxLines = 2,
                                                    overflow = TextOverflow.Ellipsis
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Save passes the current draft set. Nothing here calls onDismiss afterwards,
                    // so closing the dialog after saving is up to the caller's onSaveSelection.
                    Button(
                        onClick = { onSaveSelection(draftSelectedValues.value) }
                    ) {
                        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text(resolveText("save.button", "Save"), modifier = Modifier.padding(start = 4.dp))
                    }
                    Spacer(Modifier.width(8.dp))
                    // Cancel leaves the draft unsaved; the caller only receives onDismiss.
                    TextButton(onClick = onDismiss) {
                        Text(resolveText("common.cancel", "Cancel"))
                    }
                }
            }
        }

/**
 * The string-set picker as a dialog: owns the query, the draft and the list toggles, and narrows
 * the values by the query (and by "with notifications only" when a captured set is given).
 */
@Composable
internal fun StringSetPickerDialog(
    title: String,
    values: List<String>,
    selectedValues: List<String>,
    resolveText: (String, String) -> String,
    onSaveSelection: (List<String>) -> Unit,
    onDismiss: () -> Unit,
    withNotificationsSet: Set<String>? = null,
    optionLabels: Map<String, String> = emptyMap(),
) {
    // These holders last across recompositions but start over each time the dialog enters
    // composition again, so the query and toggles never carry over between openings.
    val query = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val showSelectedOnly = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val showWithNotificationsOnly = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Keyed on selectedValues: if the caller passes a list that is not equal to the previous one,
    // the draft resets to it and unsaved changes are dropped.
    val draftSelectedValues = androidx.compose.runtime.remember(selectedValues) { androidx.compose.runtime.mutableStateOf(selectedValues.toSet()) }
    val showControls = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val lockedTipSequence = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0) }
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    val dialogScope = androidx.compose.runtime.rememberCoroutineScope()
    // Trimming and lowercasing make the match case-insensitive and ignore outer spaces, e.g. "
    // Mail " becomes "mail", which matches the value "gmail" or a label "Mail app".
    val normalized = query.value.trim().lowercase()
    // Adding selectedValues keeps already-chosen strings that are missing from values, so they can
    // still be unchecked. distinct() keeps first occurrences, so values [a, b] with selected [b,
    // c] give [a, b, c]. The three filters then apply text, selected-only and notifications-only
    // in that order, and each passes everything while its condition is off.
    val filteredValues = (values + selectedValues).distinct()
        .filter { normalized.isEmpty() || it.lowercase().contains(normalized) || optionLabels[it]?.lowercase()?.contains(normalized) == true }
        .filter { !showSelectedOnly.value || it in draftSelectedValues.value }
        .filter { !showWithNotificationsOnly.value || withNotificationsSet == null || it in withNotificationsSet }
    // A back press or outside tap reaches onDismiss exactly as Cancel does, and the draft is not
    // saved.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        androidx.compose.material3.Surface(shape = MaterialTheme.shapes.large) {
            // The wrapper passes fixed settings: no origin switcher, no lock, no unavailable
            // values, no secondary labels. The draft comes from toSet() and toMutableSet(), which
            // keep insertion order, so the saved list has the original picks first and new picks
            // appended.
            StringSetPickerDialogContent(
                title = title,
                showUserSystemSwitcher = false,
                developersModeEnabled = false,
                searchPlaceholder = null,
                query = query,
                filteredValues = filteredValues,
                emptyMessage = resolveText("app.filter.message.no_values", "Nothing to select"),
                listState = listState,
                selectedOriginView = SavedObjectOriginView.USER,
                onSelectOriginView = {},
                resolveText = resolveText,
                searchLabel = resolveText("app.common.search", "Search"),
                showSelectedOnly = showSelectedOnly,
                withNotificationsSet = withNotificationsSet,
                withNotificationsLocked = false,
                lockedWithNotificationsTip = "",
                lockedTipSequence = lockedTipSequence,
                showWithNotificationsOnly = showWithNotificationsOnly,
                draftSelectedValues = draftSelectedValues,
                showControls = showControls,
                dialogScope = dialogScope,
                unavailableValues = emptySet(),
                optionLabels = optionLabels,
                optionSecondaryLabels = emptyMap(),
                onSaveSelection = { onSaveSelection(it.toList()) },
                onDismiss = onDismiss,
            )
        }
    }
}
