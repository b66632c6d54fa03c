/*
 * Immutable filter settings for title and text, each with a main value and match mode plus extra
 * AND values and modes.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

/**
 * Defaults give empty values with CONTAINS matching; the AND modes are plain strings, not
 * TextMatchMode.
 */
internal data class TextOrBlockState(
    val titleFilterValue: String = "",
    val titleFilterMode: TextMatchMode = TextMatchMode.CONTAINS,
    val titleAndFilterValues: List<String> = emptyList(),
    val titleAndFilterModes: List<String> = emptyList(),
    val textFilterValue: String = "",
    val textFilterMode: TextMatchMode = TextMatchMode.CONTAINS,
    val textAndFilterValues: List<String> = emptyList(),
    val textAndFilterModes: List<String> = emptyList()
)
