/*
 * Functions that map an installed app option or a notification record to its package name.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.storage.NotificationRecord

private object InstalledAppPackageNameSelector : (InstalledAppOption) -> String {
    override fun invoke(it: InstalledAppOption): String = it.packageName
}

internal val PackageNameSelector: (NotificationRecord) -> String = { it.packageName }
