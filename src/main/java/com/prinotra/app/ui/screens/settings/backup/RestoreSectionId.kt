/*
 * Holds the restore review's small Compose states: the one section that is open, the title and
 * body of the diff on show, and whether controls show.
 */
package com.prinotra.app.ui.screens.settings.backup

import androidx.compose.runtime.MutableState

/**
 * Collapsible sections of the restore review; at most one is expanded at a time.
 */
internal enum class RestoreSectionId {
    PREFERENCES,
    PRESETS_ADD,
    PRESETS_DELETE,
    BEHAVIORS_ADD,
    BEHAVIORS_UPDATE,
    BEHAVIORS_DELETE,
    CONFLICTS,
}

internal fun onToggleSection(expandedSection: MutableState<RestoreSectionId?>, id: RestoreSectionId) {
    // Tapping the open section writes null and closes it; tapping any other replaces it, so this
    // keeps at most one section open.
    expandedSection.value = if (expandedSection.value == id) null else id
}

internal fun showDiff(
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    title: String,
    body: String?,
) {
    titleState.value = title
    bodyState.value = body.orEmpty()
}

internal fun setShowControls(showControls: MutableState<Boolean>, value: Boolean) {
    showControls.value = value
}
