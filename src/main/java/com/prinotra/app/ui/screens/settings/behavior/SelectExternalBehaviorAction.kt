/*
 * Binds one ExternalNotificationBehavior to the selection callback, so each option gets a
 * no-argument action that reports that fixed choice.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.preferences.ExternalNotificationBehavior

internal class SelectExternalBehaviorAction(
    private val onSelectExternalBehavior: (ExternalNotificationBehavior) -> Unit,
    private val behavior: ExternalNotificationBehavior
) : () -> Unit {
    override fun invoke() {
        onSelectExternalBehavior(behavior)
    }
}
