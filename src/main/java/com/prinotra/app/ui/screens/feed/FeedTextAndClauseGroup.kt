/*
 * Renders the feed's text filter section: a primary text field with its match-mode row, then a
 * field and mode row for each extra AND clause. All state lives in params. The composable only
 * reads it and reports each edit as a whole new list through the params callbacks. AND clause
 * values and modes are parallel lists matched by index, with modes stored as enum names.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.rules.TextMatchMode

@Composable
internal fun ColumnScope.FeedTextAndClauseGroup(
    params: NotificationFeedContentParams,
    resolveText: (key: String, fallback: String) -> String,
    canAddTextAndBlock: Boolean
) {
    // The clear label is joined with the field label for the primary field's content description,
    // giving for example "Clear Text" with the fallbacks.
    val clearText = resolveText("app.common.clear", "Clear")
    // While the mode is IS_BLANK, the field shows an empty string and is disabled. The stored
    // textFilterValue is not changed here.
    ClearableOutlinedTextField(
        value = if (params.textFilterMode == TextMatchMode.IS_BLANK) "" else params.textFilterValue,
        onValueChange = params.onTextFilterValueChange,
        label = resolveText("app.filter.field.text", "Text"),
        clearContentDescription = "$clearText ${resolveText("app.filter.field.text", "Text")}",
        onClear = { params.onTextFilterValueChange("") },
        enabled = params.textFilterMode != TextMatchMode.IS_BLANK,
        modifier = Modifier.fillMaxWidth()
    )
    // EXACT, ENDS_WITH and IS_BLANK are offered on the primary row only while no AND clauses
    // exist. The add button, which gets canAddTextAndBlock, is built and invoked at once inside
    // the row's slot.
    FeedTextMatchModeRow(
        selectedMode = params.textFilterMode,
        onModeSelected = { params.onTextFilterModeChange(it) },
        resolveText = resolveText,
        allowExact = params.textAndFilterValues.isEmpty(),
        allowEndsWith = params.textAndFilterValues.isEmpty(),
        allowIsBlank = params.textAndFilterValues.isEmpty(),
        addActionSlot = {
            AddTextFilterButton(
                canAddTextAndBlock = canAddTextAndBlock,
                params = params,
                resolveText = resolveText
            )()
        }
    )
    // A missing or unknown mode name falls back to CONTAINS. For example, three values with a
    // modes list of size two give CONTAINS for index 2.
    params.textAndFilterValues.forEachIndexed { index, value ->
        val mode = TextMatchMode.entries.firstOrNull { it.name == params.textAndFilterModes.getOrNull(index) }
            ?: TextMatchMode.CONTAINS
        // Edits copy the values list, replace only this index and hand the new list to the
        // callback.
        ClearableOutlinedTextField(
            value = if (mode == TextMatchMode.IS_BLANK) "" else value,
            onValueChange = { updated ->
                params.onTextAndFilterValuesChange(
                    params.textAndFilterValues.toMutableList().also { mutable ->
                        mutable[index] = updated
                    }
                )
            },
            label = resolveText("app.filter.field.text", "Text"),
            clearContentDescription = resolveText("app.filter.a11y.clear_and_text", "Clear AND text"),
            onClear = {
                params.onTextAndFilterValuesChange(
                    params.textAndFilterValues.toMutableList().also { mutable ->
                        mutable[index] = ""
                    }
                )
            },
            enabled = mode != TextMatchMode.IS_BLANK,
            modifier = Modifier.fillMaxWidth()
        )
        // Remove drops this index from both the values and modes lists, so the two stay aligned by
        // position.
        FeedTextMatchModeRow(
            selectedMode = mode,
            onModeSelected = { updatedMode ->
                // EXACT is not offered for AND clauses; fall back to CONTAINS.
                val safeMode = if (updatedMode == TextMatchMode.EXACT) TextMatchMode.CONTAINS else updatedMode
                params.onTextAndFilterModesChange(
                    params.textAndFilterModes.toMutableList().also { updated -> updated[index] = safeMode.name }
                )
                if (safeMode == TextMatchMode.IS_BLANK) {
                    // Choosing IS_BLANK also empties this clause's value, so no leftover text is
                    // kept for a clause that matches blank text.
                    params.onTextAndFilterValuesChange(
                        params.textAndFilterValues.toMutableList().also { updated -> updated[index] = "" }
                    )
                }
            },
            resolveText = resolveText,
            allowExact = false,
            allowEndsWith = false,
            allowIsBlank = false,
            addActionSlot = {
                TextButton(
                    onClick = {
                        params.onTextAndFilterValuesChange(
                            params.textAndFilterValues.toMutableList().also { updated -> updated.removeAt(index) }
                        )
                        params.onTextAndFilterModesChange(
                            params.textAndFilterModes.toMutableList().also { updated -> updated.removeAt(index) }
                        )
                    },
                    modifier = Modifier.height(28.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) {
                    Text(resolveText("app.common.remove", "Remove"))
                }
            }
        )
    }
}
