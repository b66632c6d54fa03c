/*
 * Turns package names into app labels from the package manager and caches each result in memory
 * for the life of this resolver.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context

/**
 * In-memory cache for app labels.
 */
internal class AppLabelResolver(
    private val context: Context,
) {
    private val cache = mutableMapOf<String, String>()

    /**
     * Any lookup failure caches the package name itself, so that package is never queried again.
     */
    fun resolve(packageName: String): String = cache.getOrPut(packageName) {
        runCatching {
            val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
            context.packageManager.getApplicationLabel(appInfo).toString()
        }.getOrElse { packageName }
    }
}
