/*
 * Toggles the behaviors-delete section by passing the shared expanded-section holder and its
 * section id to onToggleSection.
 */
package com.prinotra.app.ui.screens.settings.backup

import androidx.compose.runtime.MutableState

internal class ToggleBehaviorsDeleteSection(
    private val expandedSection: MutableState<RestoreSectionId?>,
) : () -> Unit {
    override fun invoke() {
        onToggleSection(expandedSection, RestoreSectionId.BEHAVIORS_DELETE)
    }
}
