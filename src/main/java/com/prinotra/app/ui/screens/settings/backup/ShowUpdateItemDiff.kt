/*
 * Requests a diff titled with the item name whose body joins local then backup JSON with a dashed
 * separator; a null side is dropped, so two nulls give an empty string.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigBehaviorRestoreItem

internal class ShowUpdateItemDiff(
    private val onShowDiff: (String, String?) -> Unit,
    private val item: NotiCleanConfigBehaviorRestoreItem,
) : () -> Unit {
    override fun invoke() {
        onShowDiff(
            item.name,
            listOfNotNull(item.localJson, item.backupJson).joinToString("\n\n---\n\n"),
        )
    }
}
