/*
 * Describes one app as a selectable option. from() builds it from an installed ApplicationInfo,
 * reading the label through PackageManager and deriving the system flag. missing() builds an entry
 * for a package name that has no ApplicationInfo, marking it unavailable and non-system.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import android.content.pm.ApplicationInfo

internal data class InstalledAppOption(
    val packageName: String,
    val displayLabel: String,
    val isSystemPackage: Boolean,
    val isAvailable: Boolean
) {
    companion object {
        fun from(context: Context, app: ApplicationInfo): InstalledAppOption {
            val name = context.packageManager.getApplicationLabel(app).toString()
            // A blank label falls back to the package name, so the option always shows some text.
            val label = name.ifBlank { app.packageName }
            // Either flag counts, so a system app that has been updated is still treated as a
            // system package.
            val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            return InstalledAppOption(
                packageName = app.packageName,
                displayLabel = label,
                isSystemPackage = isSystem,
                isAvailable = true
            )
        }

        /**
         * There is no PackageManager entry to read a label from, so the package name serves as the
         * label.
         */
        fun missing(packageName: String): InstalledAppOption {
            return InstalledAppOption(
                packageName = packageName,
                displayLabel = packageName,
                isSystemPackage = false,
                isAvailable = false
            )
        }
    }
}
