/*
 * Forwards a checkbox change for one delete item to the shared selection callback, keyed by that
 * item's name.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigBehaviorRestoreItem

internal class DeleteItemSelectionChange(
    private val onSelectionChange: (String, Boolean) -> Unit,
    private val item: NotiCleanConfigBehaviorRestoreItem,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onSelectionChange(item.name, checked)
    }
}
