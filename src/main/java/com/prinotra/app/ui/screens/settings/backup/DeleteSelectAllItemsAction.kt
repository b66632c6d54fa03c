/*
 * Selects every listed delete item by calling the selection callback with true once per item name,
 * in list order; an empty list makes no call.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigBehaviorRestoreItem

internal class DeleteSelectAllItemsAction(
    private val items: List<NotiCleanConfigBehaviorRestoreItem>,
    private val onSelectionChange: (String, Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        items.forEach { item ->
            onSelectionChange(item.name, true)
        }
    }
}
