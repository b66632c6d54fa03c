/*
 * Maps an InstalledAppOption to its packageName, as a reusable function object.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.ui.screens.feed.InstalledAppOption

internal object AppOptionPackageName : (InstalledAppOption) -> String {
    override fun invoke(option: InstalledAppOption): String = option.packageName
}
