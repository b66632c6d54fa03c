/*
 * Groups three optional hash strings, one per icon slot, and any of them may be null.
 */
package com.prinotra.app.data.notifications.storage

data class IconHashes(
    val appIconHash: String?,
    val largeIconHash: String?,
    val bigPictureHash: String?,
)
