/*
 * Clears the selection of every listed delete item by calling the selection callback with false
 * once per item name; an empty list makes no call.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigBehaviorRestoreItem

internal class DeleteDeselectAllItemsAction(
    private val items: List<NotiCleanConfigBehaviorRestoreItem>,
    private val onSelectionChange: (String, Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        items.forEach { item ->
            onSelectionChange(item.name, false)
        }
    }
}
