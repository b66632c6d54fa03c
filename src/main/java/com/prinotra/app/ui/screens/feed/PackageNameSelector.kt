package com.prinotra.app.ui.screens.feed

/**
 * Reduces each app option to its package name.
 */
private object PackageNameSelector : (InstalledAppOption) -> String {
    override fun invoke(it: InstalledAppOption): String = it.packageName
}
