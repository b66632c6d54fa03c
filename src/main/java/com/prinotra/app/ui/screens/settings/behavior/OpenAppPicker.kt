/*
 * Opens an installed-app picker, building the app list once on a background dispatcher and reusing
 * it on later opens. A busy flag stops overlapping builds, and each build merges its labels into a
 * shared package-to-label cache.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.ui.screens.feed.loadInstalledApps
import com.prinotra.app.ui.screens.feed.InstalledAppOption
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OpenAppPicker(
	private val dialogScope: CoroutineScope,
	private val isBuildingAppList: MutableState<Boolean>,
	private val installedAppsForPicker: MutableState<List<InstalledAppOption>>,
	private val isAppPickerVisible: MutableState<Boolean>,
	private val context: Context,
	private val appLabelCache: MutableState<Map<String, String>>
) : () -> Unit {
	override fun invoke() {
		// Ignore calls while a build is running, so only one load is in flight.
		if (isBuildingAppList.value) return

		// A cached list skips reloading, but an empty load result causes a reload on every open.
		if (installedAppsForPicker.value.isNotEmpty()) {
			isAppPickerVisible.value = true
			return
		}

		dialogScope.launch {
			isBuildingAppList.value = true
			val apps = withContext(Dispatchers.Default) { context.loadInstalledApps() }
			installedAppsForPicker.value = apps
			// New labels replace older cache entries for the same package.
			appLabelCache.value = appLabelCache.value + apps.associate { it.packageName to it.displayLabel }
			isBuildingAppList.value = false
			isAppPickerVisible.value = true
		}
	}
}
