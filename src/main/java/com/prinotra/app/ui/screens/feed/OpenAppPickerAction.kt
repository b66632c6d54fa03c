/*
 * Opens the app picker, reusing a loaded app list when one exists and otherwise launching
 * LoadInstalledAppsAction in the given scope, which shows the picker when done.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenAppPickerAction(
    private val dialogScope: CoroutineScope,
    private val isBuildingAppList: MutableState<Boolean>,
    private val installedAppsForPicker: MutableState<List<InstalledAppOption>>,
    private val isAppPickerVisible: MutableState<Boolean>,
    private val params: NotificationFeedContentParams,
    private val context: Context
) {
    operator fun invoke() {
        // Returns early while a load has set the building flag.
        if (isBuildingAppList.value) return
        // An empty list counts as not loaded, so if the load returns no apps, every later open
        // loads again.
        if (installedAppsForPicker.value.isNotEmpty()) {
            isAppPickerVisible.value = true
        } else {
            dialogScope.launch {
                LoadInstalledAppsAction(
                    params = params,
                    isBuildingAppList = isBuildingAppList,
                    context = context,
                    installedAppsForPicker = installedAppsForPicker,
                    isAppPickerVisible = isAppPickerVisible
                ).invoke()
            }
        }
    }
}
