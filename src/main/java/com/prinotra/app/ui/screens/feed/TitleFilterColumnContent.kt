package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.prinotra.app.data.notifications.rules.TextMatchMode

private class TitleFilterColumnContent(
    private val canAddTitleAndBlock: Boolean,
    private val params: NotificationFeedContentParams,
    private val resolveText: (String, String) -> String
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        ClearableOutlinedTextField(
            value = if (params.titleFilterMode == TextMatchMode.IS_BLANK) "" else params.titleFilterValue,
            onValueChange = params.onTitleFilterValueChange,
            label = resolveText("app.filter.field.title", "Title"),
            clearContentDescription = "${resolveText("app.common.clear", "Clear")} ${resolveText("app.filter.field.title", "Title")}",
            onClear = ClearTitleFilter(params = params),
            modifier = Modifier.fillMaxWidth(),
            enabled = params.titleFilterMode != TextMatchMode.IS_BLANK
        )
        // The main title mode can only change while there are no AND title clauses.
        FeedTextMatchModeRow(
            mode = params.titleFilterMode,
            onModeChange = SetTitleFilterMode(params = params),
            resolveText = resolveText,
            containsEnabled = params.titleAndFilterValues.isEmpty(),
            exactEnabled = params.titleAndFilterValues.isEmpty(),
            isBlankEnabled = params.titleAndFilterValues.isEmpty(),
            trailingContent = TitleFilterModeRowContent(
                canAddTitleAndBlock = canAddTitleAndBlock,
                params = params,
                resolveText = resolveText
            )
        )
        params.titleAndFilterValues.forEachIndexed { index, value ->
            val mode = TextMatchMode.entries.firstOrNull {
                it.name == params.titleAndFilterModes.getOrNull(index)
            } ?: TextMatchMode.CONTAINS
            ClearableOutlinedTextField(
                value = if (mode == TextMatchMode.IS_BLANK) "" else value,
                onValueChange = ChangeFilterValueAtIndex(params = params, index = index),
                label = resolveText("app.filter.field.title", "Title"),
                clearContentDescription = resolveText("app.filter.a11y.clear_and_title", "Clear AND title"),
                onClear = ClearValueAtIndex(params = params, index = index),
                modifier = Modifier.fillMaxWidth(),
                enabled = mode != TextMatchMode.IS_BLANK
            )
            // The mode options on AND rows are all turned off; only the remove button in the
            // trailing slot acts.
            FeedTextMatchModeRow(
                mode = mode,
                onModeChange = SetModeAtIndex(params = params, index = index),
                resolveText = resolveText,
                containsEnabled = false,
                exactEnabled = false,
                isBlankEnabled = false,
                trailingContent = RemoveFilterButton(params = params, index = index)
            )
        }
    }
}
