/*
 * Adds or removes one handling in the handling filter set, assigning a new set each time.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling

internal class ToggleSpecificHandling(
    private val selected: Boolean,
    private val handling: SpecificNotificationHandling,
    private val specificFilterHandlings: MutableState<Set<SpecificNotificationHandling>>,
) : () -> Unit {
    override fun invoke() {
        // selected is fixed when built: true removes handling, false adds it; a set already in
        // that shape stays unchanged.
        specificFilterHandlings.value = if (selected) {
            specificFilterHandlings.value - handling
        } else {
            specificFilterHandlings.value + handling
        }
    }
}
