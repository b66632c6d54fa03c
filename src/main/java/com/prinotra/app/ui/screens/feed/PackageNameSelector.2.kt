package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.storage.NotificationRecord

/**
 * Selects the package name as the key for a notification record.
 */
internal val PackageNameSelector: (NotificationRecord) -> String = { it.packageName }
