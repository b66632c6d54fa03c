/*
 * Builds the installed-app list on a background dispatcher, stores it along with a
 * package-to-label map, then shows the app picker, with a flag raised during the load.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadInstalledAppsAction(
    private val params: NotificationFeedContentParams,
    private val isBuildingAppList: MutableState<Boolean>,
    private val context: Context,
    private val installedAppsForPicker: MutableState<List<InstalledAppOption>>,
    private val isAppPickerVisible: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        isBuildingAppList.value = true
        // The load runs on Dispatchers.Default, and the state writes that follow resume on the
        // caller's context.
        val apps = withContext(Dispatchers.Default) {
            context.loadInstalledApps()
        }
        installedAppsForPicker.value = apps
        // With associate, the last entry wins when two apps share a package name.
        params.onAppLabelCacheUpdate(apps.associate { it.packageName to it.displayLabel })
        isBuildingAppList.value = false
        isAppPickerVisible.value = true
    }
}
