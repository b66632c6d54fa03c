/*
 * Renders one saved-preset row as a selection card. It looks up the preset by index in the shared
 * list and routes clicks through PresetSelected, which passes the preset's id to onSelect.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.ui.components.cards.BaseSelectionCard

/**
 * Single row in the saved-presets list. The row is highlighted when [selectedPresetId]
 * matches the preset's id.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class FilterPresetItem(
    private val items: List<FeedFilterWithRelations>,
    private val resolveText: (String, String) -> String,
    private val selectedPresetId: Long?,
    private val onSelect: (Long) -> Unit,
) {

    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        // FilterPresetList passes the same list as items and its size as the item count, so the
        // index stays in range.
        val preset = items[index]
        // Highlighting is a plain id equality check: a null selectedPresetId highlights no row,
        // and only unique ids keep it to one row.
        BaseSelectionCard(
            title = preset.name,
            description = resolveText("app.filter.subtitle.saved_feed_filter", "Saved feed filter"),
            selected = selectedPresetId == preset.id,
            onClick = PresetSelected(onSelect, preset),
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }
}
