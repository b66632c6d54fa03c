/*
 * Restores a TextOrBlockState from an eight-entry saved list read by position, so the order must
 * match the list that was saved.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

// region Saver
internal val TextOrBlockSaverLambda =
    { values: List<Any?> ->
        TextOrBlockState(
            values[0].savedString(),
            TextMatchMode.entries.firstOrNull {
                // A name matching no TextMatchMode entry falls back to CONTAINS.
                it.name == values[1].savedString()
            } ?: TextMatchMode.CONTAINS,
            values[2].savedStringList(),
            values[3].savedStringList(),
            values[4].savedString(),
            TextMatchMode.entries.firstOrNull {
                it.name == values[5].savedString()
            } ?: TextMatchMode.CONTAINS,
            values[6].savedStringList(),
            values[7].savedStringList(),
        )
    }
// endregion
