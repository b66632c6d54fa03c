/*
 * Fills a lazy list with one FilterPresetItem row per saved preset, keyed by the preset id, with a
 * null content type for every row.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.lazy.LazyListScope
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations

/**
 * Saved-presets list. Each row is keyed by `preset.id`.
 */
internal class FilterPresetList(
    private val filtered: List<FeedFilterWithRelations>,
    private val resolveText: (String, String) -> String,
    private val selectedPresetId: Long?,
    private val onSelect: (Long) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Lazy list keys must be unique, so duplicate preset ids in filtered would make the list
        // throw.
        lazyColumn.items(
            count = filtered.size,
            key = ItemKey(filtered, PresetIdOf),
            contentType = ContentTypeAt(filtered, NoKey),
        ) { index ->
            FilterPresetItem(filtered, resolveText, selectedPresetId, onSelect).Item(this, index)
        }
    }
}
