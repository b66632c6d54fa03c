/*
 * Stateless Compose rows that the filter editors assemble: a tappable card summarising a picker's
 * value, single- and multi-choice chip rows, a clearable single-line text field and a row of text
 * match-mode chips. Every chip is drawn by CompactPriorityOption, and the titled rows put their
 * chips in ChipRow, which is a label above a sideways-scrolling row. None of them holds selection
 * state. Each takes the current value, reports taps through a callback and changes only when the
 * caller passes the new value back. Visible text comes from the caller's resolveText(key,
 * fallback).
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.localization.resolveTextMatchModeLabel

// Rows shared by the feed filter editor and the behavior rule editor.

internal fun filterPickerFieldLabel(
    resolveText: (String, String) -> String,
    resourceKey: String,
    fallbackLabel: String,
): String = resolveText(resourceKey, fallbackLabel)

/** A card showing a picker's current value; a tap opens the picker, the clear icon empties it. */
@Composable
internal fun SelectionFieldCard(
    label: String,
    selectedValue: String,
    isLoading: Boolean = false,
    loadingLabel: String? = null,
    onClear: (() -> Unit)? = null,
    onOpen: () -> Unit,
) {
    // The whole card opens the picker through onClick, while the clear icon inside it has its own
    // button and callback.
    AppCard(modifier = Modifier.fillMaxWidth(), onClick = onOpen) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column whatever width the clear icon leaves, so a long
            // value is cut off instead of pushing the icon off the card.
            Column(modifier = Modifier.weight(1f)) {
                AppText(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // While loading, loadingLabel replaces the value. If loadingLabel is null, the
                // current value stays visible even during loading. Either text is cut to two
                // lines.
                AppText(if (isLoading) loadingLabel ?: selectedValue else selectedValue, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Without onClear there is no clear icon, so callers pass null to hide it, for example
            // while nothing is selected.
            if (onClear != null) {
                // The description reuses the field label, so a field labelled "Category" is
                // announced as "Clear Category".
                IconButton(onClick = onClear) { Icon(Icons.Filled.Clear, contentDescription = "Clear $label") }
            }
        }
    }
}

/** A compact toggle chip used in picker headers and filter rows. */
@Composable
internal fun CompactPriorityOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chip does not toggle itself: selected is exactly what the caller passes. The label is
    // kept to one ellipsized line so chips in a row stay the same height.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { AppText(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier,
    )
}

@Composable
private fun ChipRow(title: String, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        AppText(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The chips scroll sideways instead of wrapping. The scroll state is remembered, so the
        // offset survives recomposition.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) { content() }
    }
}

/** Toggles origins by DeviceOrigin name; any number may be selected. */
@Composable
internal fun OriginFilterRow(
    selectedOrigins: Set<String>,
    resolveText: (String, String) -> String,
    onToggleOriginFilter: (String) -> Unit,
) {
    ChipRow(resolveText("app.filter.field.origin", "Origin")) {
        // One chip is drawn per DeviceOrigin entry, in declaration order. Selection is kept as the
        // entry's name, so selectedOrigins holds strings such as "LOCAL", and each tap hands the
        // name to the caller, which decides whether to add or remove it. The when must cover every
        // entry, so a new origin needs a label here before the code compiles.
        DeviceOrigin.entries.forEach { origin ->
            CompactPriorityOption(
                label = when (origin) {
                    DeviceOrigin.LOCAL -> resolveText("app.filter.origin.local", "This device")
                    DeviceOrigin.EXTERNAL -> resolveText("app.filter.origin.external", "External")
                    DeviceOrigin.NOTI_CLEAN -> resolveText("app.filter.origin.noti_clean", "Noti Clean")
                },
                selected = origin.name in selectedOrigins,
                onClick = { onToggleOriginFilter(origin.name) },
            )
        }
    }
}

/** One priority (-2..2) or none; tapping the selected one clears it. */
@Composable
internal fun StandardPriorityFilterRow(
    selectedPriority: Int?,
    resolveText: (String, String) -> String,
    onSelectPriority: (Int?) -> Unit,
) {
    // Chips run 2, 1, 0, -1, -2. Tapping the chosen chip sends null and any other chip sends its
    // own value. For example, with 1 selected, tapping 1 sends null and tapping -1 sends -1, so at
    // most one priority is ever set.
    ChipRow(resolveText("app.filter.field.priority", "Priority")) {
        (2 downTo -2).forEach { priority ->
            CompactPriorityOption(
                label = priority.toString(),
                selected = selectedPriority == priority,
                onClick = { onSelectPriority(if (selectedPriority == priority) null else priority) },
            )
        }
    }
}

/**
 * Offers a single choice among value/label pairs, shown in list order. As in the priority row,
 * tapping the chosen value sends null, so null stands for no choice.
 */
@Composable
private fun ModeChoiceRow(
    title: String,
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    ChipRow(title) {
        options.forEach { (value, label) ->
            CompactPriorityOption(label = label, selected = selected == value, onClick = { onSelect(if (selected == value) null else value) })
        }
    }
}

/**
 * Offers ACTION_MODE_HAS and ACTION_MODE_NONE. A null mode leaves the action filter off.
 */
@Composable
internal fun ActionAvailabilityFilterRow(
    selectedActionMode: String?,
    resolveText: (String, String) -> String,
    onSelectActionMode: (String?) -> Unit,
) {
    ModeChoiceRow(
        resolveText("app.filter.field.actions", "Actions"),
        listOf(ACTION_MODE_HAS to resolveText("app.filter.actions.has", "Has actions"), ACTION_MODE_NONE to resolveText("app.filter.actions.none", "No actions")),
        selectedActionMode,
        onSelectActionMode,
    )
}

@Composable
internal fun GroupingFilterRow(
    selectedGroupingMode: String?,
    resolveText: (String, String) -> String,
    onGroupingModeChanged: (String?) -> Unit,
) {
    // The options come from groupingModeLabels, the same pairs that the folded extended-section
    // summary uses, so both show the same wording for a mode.
    ModeChoiceRow(
        resolveText("app.filter.field.grouping", "Grouping"),
        groupingModeLabels(resolveText),
        selectedGroupingMode,
        onGroupingModeChanged,
    )
}

/** The grouping modes with their labels, as the grouping row offers them and a folded section names them. */
internal fun groupingModeLabels(resolveText: (String, String) -> String): List<Pair<String, String>> =
    listOf(GROUPING_MODE_IS to resolveText("app.filter.grouping.is", "Group summary"), GROUPING_MODE_NOT to resolveText("app.filter.grouping.not", "Not grouping"))

/** Text field with a clear (or custom) trailing icon. */
@Composable
internal fun ClearableOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    clearContentDescription: String,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current,
    trailingIcon: ImageVector = Icons.Filled.Clear,
    onValueClear: (() -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { AppText(label) },
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle,
        singleLine = true,
        trailingIcon = {
            if (value.isNotEmpty()) {
                // onClear runs before the optional onValueClear. The button does not empty the
                // field by itself, so onClear has to reset value. The icon appears only while
                // value is non-empty.
                IconButton(onClick = { onClear(); onValueClear?.invoke() }) { Icon(trailingIcon, contentDescription = clearContentDescription) }
            }
        },
    )
}

/** Match-mode chips for one text field, with an optional trailing slot (add/remove buttons). */
@Composable
internal fun FeedTextMatchModeRow(
    selectedMode: TextMatchMode,
    onModeSelected: (TextMatchMode) -> Unit,
    resolveText: (String, String) -> String,
    allowExact: Boolean = true,
    allowEndsWith: Boolean = true,
    allowIsBlank: Boolean = true,
    addActionSlot: @Composable () -> Unit = {},
) {
    // The chip row takes the width left after addActionSlot, so the add and remove buttons stay in
    // view at the end while the chips scroll.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // availableFeedTextMatchModes drops the exact, ends-with and is-blank modes whose
            // flags are false. Unlike the chip rows above, a tap always sends its mode and never
            // null, so one mode always stays selected.
            availableFeedTextMatchModes(allowExact, allowEndsWith, allowIsBlank).forEach { mode ->
                CompactPriorityOption(
                    label = resolveTextMatchModeLabel(mode, resolveText),
                    selected = mode == selectedMode,
                    onClick = { onModeSelected(mode) },
                )
            }
        }
        // The slot defaults to an empty composable, which leaves the chips the full width.
        addActionSlot()
    }
}
