/*
 * Change handler for the notification handling choice. It stores the new selection and, only when
 * IGNORE is picked, also forces keepUntilManual to false.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling

internal class SpecificNotificationHandlingChanged(
    private val selectedHandling: MutableState<SpecificNotificationHandling>,
    private val keepUntilManual: MutableState<Boolean>
) : (SpecificNotificationHandling) -> Unit {
    override fun invoke(handling: SpecificNotificationHandling) {
        // Any choice other than IGNORE leaves keepUntilManual as it was, so it is not set back to
        // true after moving away from IGNORE.
        selectedHandling.value = handling
        // Ignored notifications cannot be kept until dismissed manually
        if (handling == SpecificNotificationHandling.IGNORE) {
            keepUntilManual.value = false
        }
    }

}
