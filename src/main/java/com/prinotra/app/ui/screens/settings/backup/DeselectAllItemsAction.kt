/*
 * Deselects every listed item by sending false for each item name to the selection callback, one
 * call per item, in list order.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigBehaviorRestoreItem

internal class DeselectAllItemsAction(
    private val items: List<NotiCleanConfigBehaviorRestoreItem>,
    private val onSelectionChange: (String, Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        items.forEach { item ->
            onSelectionChange(item.name, false)
        }
    }
}
