/*
 * Requests a diff for a delete item, using its name as title and its local JSON, possibly null, as
 * body.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigBehaviorRestoreItem

internal class ShowDeleteItemDiff(
    private val onShowDiff: (String, String?) -> Unit,
    private val item: NotiCleanConfigBehaviorRestoreItem,
) : () -> Unit {
    override fun invoke() {
        onShowDiff(item.name, item.localJson)
    }
}
