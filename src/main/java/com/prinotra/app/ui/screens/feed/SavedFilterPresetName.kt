/*
 * Stateless singleton that maps a saved filter preset to its name, usable wherever a
 * (FeedFilterWithRelations) -> String is expected.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations

private object SavedFilterPresetName : (FeedFilterWithRelations) -> String {
    override fun invoke(it: FeedFilterWithRelations): String = it.name
}
