/*
 * Requests a diff for one item, using its name as title and its backup JSON, possibly null, as
 * body.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigBehaviorRestoreItem

internal class ShowItemDiff(
    private val onShowDiff: (String, String?) -> Unit,
    private val item: NotiCleanConfigBehaviorRestoreItem,
) : () -> Unit {
    override fun invoke() {
        onShowDiff(item.name, item.backupJson)
    }
}
