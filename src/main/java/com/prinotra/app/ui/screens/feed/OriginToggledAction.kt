/*
 * Adds or removes one origin key from the selected origins and then updates the device-ID filter
 * to match.
 */
package com.prinotra.app.ui.screens.feed

internal class OriginToggledAction(
    private val params: NotificationFeedContentParams,
) : (String) -> Unit {
    override fun invoke(originKey: String) {
        // Removing drops every copy of the key, while adding appends it and distinct() removes
        // repeats; for example, toggling B on [A] gives [A, B].
        val updated = if (originKey in params.selectedOrigins) {
            params.selectedOrigins.filterNot { it == originKey }
        } else {
            (params.selectedOrigins + originKey).distinct()
        }
        params.onSelectOrigins(updated)
        // Without EXTERNAL every device ID is cleared; with it, IDs that
        // DeviceOrigin.isNotiCleanDeviceId accepts are removed from
        // params.selectedOriginDeviceIds.
        if ("EXTERNAL" !in updated) {
            params.onSelectOriginDeviceIds(emptyList())
        } else {
            params.onSelectOriginDeviceIds(
                params.selectedOriginDeviceIds.filterNot { com.prinotra.app.data.notifications.rules.DeviceOrigin.isNotiCleanDeviceId(it) }
            )
        }
    }
}
