package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations

/**
 * The id doubles as the list key, so two presets with the same id would clash.
 */
internal object PresetIdOf : (FeedFilterWithRelations) -> Long {
    /** Stable LazyColumn key for a preset row. */
    override fun invoke(filter: FeedFilterWithRelations): Long = filter.id
}
