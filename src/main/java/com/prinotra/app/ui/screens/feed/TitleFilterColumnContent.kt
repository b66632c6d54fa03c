/*
 * Builds the title filter column: the main title field and its mode row come first, followed by a
 * field and a mode row for each AND title clause. All state lives in params, and each small action
 * class below copies a value or list, changes it, and hands it back through a params callback. AND
 * clauses are two parallel lists, values and mode names, matched by index.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.prinotra.app.data.notifications.rules.TextMatchMode

internal class TitleFilterColumnContent(
    private val canAddTitleAndBlock: Boolean,
    private val params: NotificationFeedContentParams,
    private val resolveText: (String, String) -> String
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // In IS_BLANK mode the field shows empty text and is disabled, whatever value is stored.
        ClearableOutlinedTextField(
            value = if (params.titleFilterMode == TextMatchMode.IS_BLANK) "" else params.titleFilterValue,
            onValueChange = params.onTitleFilterValueChange,
            label = resolveText("app.filter.field.title", "Title"),
            clearContentDescription = "${resolveText("app.common.clear", "Clear")} ${resolveText("app.filter.field.title", "Title")}",
            onClear = ClearTitleFilter(params = params),
            modifier = Modifier.fillMaxWidth(),
            enabled = params.titleFilterMode != TextMatchMode.IS_BLANK
        )
        // The ENDS_WITH, EXACT and IS_BLANK allow flags are true only while there are no AND
        // clauses; the slot holds the add button.
        FeedTextMatchModeRow(
            selectedMode = params.titleFilterMode,
            onModeSelected = SetTitleFilterMode(params = params),
            resolveText = resolveText,
            allowEndsWith = params.titleAndFilterValues.isEmpty(),
            allowExact = params.titleAndFilterValues.isEmpty(),
            allowIsBlank = params.titleAndFilterValues.isEmpty(),
            addActionSlot = { TitleFilterModeRowContent(canAddTitleAndBlock, params, resolveText)() }
        )
        // Each clause's mode is looked up by enum name, and a missing or unknown name falls back
        // to CONTAINS; with two values but one mode, the second clause shows as CONTAINS.
        params.titleAndFilterValues.forEachIndexed { index, value ->
            val mode = TextMatchMode.entries.firstOrNull {
                it.name == params.titleAndFilterModes.getOrNull(index)
            } ?: TextMatchMode.CONTAINS
            // An IS_BLANK clause shows no text and cannot be edited, and edits and clears go only
            // to this index.
            ClearableOutlinedTextField(
                value = if (mode == TextMatchMode.IS_BLANK) "" else value,
                onValueChange = ChangeFilterValueAtIndex(params = params, index = index),
                label = resolveText("app.filter.field.title", "Title"),
                clearContentDescription = resolveText("app.filter.a11y.clear_and_title", "Clear AND title"),
                onClear = ClearValueAtIndex(params = params, index = index),
                modifier = Modifier.fillMaxWidth(),
                enabled = mode != TextMatchMode.IS_BLANK
            )
            // All three allow flags are false for AND clauses, and the slot holds the remove
            // button for this index.
            FeedTextMatchModeRow(
                selectedMode = mode,
                onModeSelected = SetModeAtIndex(params = params, index = index),
                resolveText = resolveText,
                allowEndsWith = false,
                allowExact = false,
                allowIsBlank = false,
                addActionSlot = { RemoveFilterButton(params = params, index = index)() }
            )
        }
    }
}

/**
 * Empties the main title value and leaves its mode as it is.
 */
private class ClearTitleFilter(private val params: NotificationFeedContentParams) : () -> Unit {
    override fun invoke() {
        params.onTitleFilterValueChange("")
    }
}

/**
 * Sets the main title mode; for IS_BLANK the value is emptied first, matching the empty, disabled
 * field.
 */
private class SetTitleFilterMode(private val params: NotificationFeedContentParams) : (TextMatchMode) -> Unit {
    override fun invoke(requestedMode: TextMatchMode) {
        if (requestedMode == TextMatchMode.IS_BLANK) {
            params.onTitleFilterValueChange("")
        }
        params.onTitleFilterModeChange(requestedMode)
    }
}

/**
 * Replaces the AND title value at index with the typed text in a copied list; modes are not
 * touched.
 */
private class ChangeFilterValueAtIndex(private val params: NotificationFeedContentParams, private val index: Int) : (String) -> Unit {
    override fun invoke(value: String) {
        params.onTitleAndFilterValuesChange(params.titleAndFilterValues.toMutableList().apply { this[index] = value })
    }
}

/** Adds an empty AND title clause in front of the others. */
private class TitleFilterModeRowContent(
    private val canAddTitleAndBlock: Boolean,
    private val params: NotificationFeedContentParams,
    private val resolveText: (String, String) -> String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Enabled only while canAddTitleAndBlock is true; values and modes are prepended together
        // so each value keeps its mode.
        TextButton(
            onClick = {
                params.onTitleAndFilterValuesChange(listOf("") + params.titleAndFilterValues)
                params.onTitleAndFilterModesChange(listOf("CONTAINS") + params.titleAndFilterModes)
            },
            enabled = canAddTitleAndBlock,
            content = { AndLabel(resolveText = resolveText)(this) },
        )
    }
}
