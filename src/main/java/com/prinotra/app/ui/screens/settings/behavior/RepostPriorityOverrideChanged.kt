/*
 * Change handler that writes each chosen repost notification priority into the shared state. A
 * null choice is stored as is and replaces any earlier override.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

import com.prinotra.app.preferences.RepostNotificationPriority

internal class RepostPriorityOverrideChanged(
    private val repostPriorityOverride: MutableState<RepostNotificationPriority?>
) : (RepostNotificationPriority?) -> Unit {
    override fun invoke(priority: RepostNotificationPriority?) {
        repostPriorityOverride.value = priority
    }

}
