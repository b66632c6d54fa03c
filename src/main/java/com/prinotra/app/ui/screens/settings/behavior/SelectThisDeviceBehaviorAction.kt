/*
 * Binds one ThisDeviceNotificationBehavior to the selection callback, so each option gets a
 * no-argument action that reports that fixed choice when invoked.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.preferences.ThisDeviceNotificationBehavior

internal class SelectThisDeviceBehaviorAction(
    private val onSelectThisDeviceBehavior: (ThisDeviceNotificationBehavior) -> Unit,
    private val behavior: ThisDeviceNotificationBehavior
) : () -> Unit {
    override fun invoke() {
        onSelectThisDeviceBehavior(behavior)
    }
}
