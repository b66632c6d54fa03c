/*
 * Builds a picker option for every application the package manager returns, sorted by display
 * label ignoring case.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context

internal fun Context.loadInstalledApps(): List<InstalledAppOption> = packageManager.getInstalledApplications(0)
    .map { application -> InstalledAppOption.from(this, application) }
    .sortedBy { app -> app.displayLabel.lowercase() }
