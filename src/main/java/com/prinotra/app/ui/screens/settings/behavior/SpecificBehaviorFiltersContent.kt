/*
 * Composable body for the filter part of a specific-behavior editor dialog. In order, it draws an
 * origin row, then an external-device card that appears only when EXTERNAL is selected, then cards
 * for categories, applications and channels, and last a priority row. Each card gets a label from
 * filterPickerFieldLabel built from a key and fallback text, plus a display string the caller has
 * already built. It also gets an open handler and a clear handler, and the clear handler is null
 * while the matching list is empty. All handlers are built over MutableState holders that the
 * caller owns.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.ui.screens.feed.InstalledAppOption
import com.prinotra.app.ui.screens.feed.OriginFilterRow
import com.prinotra.app.ui.screens.feed.SelectionFieldCard
import com.prinotra.app.ui.screens.feed.StandardPriorityFilterRow
import com.prinotra.app.ui.screens.feed.filterPickerFieldLabel
import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import kotlinx.coroutines.CoroutineScope

/**
 * Every input arrives through the constructor, so an instance can be passed wherever a composable
 * lambda is expected. The origin set and the display strings are plain values, so they change only
 * when the caller builds a new instance.
 */
internal class SpecificBehaviorFiltersContent(private val selectedOriginSet: Set<DeviceOrigin>, private val resolveText: (String, String) -> String, private val selectedOrigins: MutableState<List<String>>, private val selectedOriginDeviceIds: MutableState<List<String>>, private val selectedOriginDeviceDisplayValue: String, private val isOriginDevicePickerVisible: MutableState<Boolean>, private val selectedCategoryDisplayValue: String, private val selectedCategories: MutableState<List<String>>, private val isCategoryPickerVisible: MutableState<Boolean>, private val selectedAppDisplayValue: String, private val selectedAppPackages: MutableState<List<String>>, private val selectedChannelIdDisplayValue: String, private val selectedChannelIds: MutableState<List<String>>, private val isChannelIdPickerVisible: MutableState<Boolean>, private val selectedPriorities: MutableState<List<Int>>, private val isBuildingAppList: MutableState<Boolean>, private val dialogScope: CoroutineScope, private val installedAppsForPicker: MutableState<List<InstalledAppOption>>, private val isAppPickerVisible: MutableState<Boolean>, private val context: Context, private val appLabelCache: MutableState<Map<String, String>>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The handler is keyed on both holders, so it is rebuilt only when different MutableState
        // objects are passed in, not when their values change. It gets the device-id holder as
        // well as the origin list.
        val onOriginsChanged = remember(selectedOrigins, selectedOriginDeviceIds) {
            lambdaBehaviorSettingsContentKtOriginFilterRow2(
                selectedOrigins,
                selectedOriginDeviceIds
            )
        }
        // The row receives enum names; for example, a set holding only EXTERNAL becomes a set
        // holding the string "EXTERNAL".
        OriginFilterRow(selectedOriginSet.map { it.name }.toSet(), resolveText, onOriginsChanged)
        if (selectedOriginSet.contains(DeviceOrigin.EXTERNAL)) {
            val externalDevicesLabel = filterPickerFieldLabel(resolveText, "app.filter.picker.external_devices", "Select external devices")
            val externalDevicesValue = selectedOriginDeviceDisplayValue
            // The null-when-empty rule applies here. Because remember runs only in the non-empty
            // branch, the cached clear handler is dropped when the list empties and is built again
            // when entries return.
            val lambdaBehaviorSettingsContentKtOriginDeviceIdsCleared = if (specificBehaviorEditorDialogLambda217(selectedOriginDeviceIds).isEmpty()) null else remember(selectedOriginDeviceIds) { lambdaBehaviorSettingsContentKtOriginDeviceIdsCleared2(selectedOriginDeviceIds) }
            // Open handlers are remembered per visibility holder, so the same instance survives
            // recompositions while the holder stays the same.
            val lambdaBehaviorSettingsContentKtOriginDevicePickerToggle = remember(isOriginDevicePickerVisible) { lambdaBehaviorSettingsContentKtOriginDevicePickerToggle2(isOriginDevicePickerVisible) }
            SelectionFieldCard(externalDevicesLabel, externalDevicesValue, onClear = lambdaBehaviorSettingsContentKtOriginDeviceIdsCleared, onOpen = lambdaBehaviorSettingsContentKtOriginDevicePickerToggle)
            Spacer(Modifier.height(12.dp))
        }
        val categoriesLabel = filterPickerFieldLabel(resolveText, "app.filter.picker.categories", "Select categories")
        val categoriesValue = selectedCategoryDisplayValue
        // This follows the same rule as the device card: with no categories chosen, onClear is
        // null.
        val lambdaBehaviorSettingsContentKtCategoriesCleared = if (specificBehaviorEditorDialogLambda213(selectedCategories).isEmpty()) null else remember(selectedCategories) { lambdaBehaviorSettingsContentKtCategoriesCleared2(selectedCategories) }
        val lambdaBehaviorSettingsContentKtCategoryPickerToggle = remember(isCategoryPickerVisible) { lambdaBehaviorSettingsContentKtCategoryPickerToggle2(isCategoryPickerVisible) }
        SelectionFieldCard(categoriesLabel, categoriesValue, onClear = lambdaBehaviorSettingsContentKtCategoriesCleared, onOpen = lambdaBehaviorSettingsContentKtCategoryPickerToggle)
        Spacer(Modifier.height(12.dp))
        val applicationsLabel = filterPickerFieldLabel(resolveText, "app.filter.picker.applications", "Select applications")
        val applicationsValue = selectedAppDisplayValue
        // Only the application card receives the isBuildingAppList value and the loading text, and
        // isBuildingAppList is the same holder that OpenAppPicker gets below.
        val isBuilding = specificBehaviorEditorDialogLambda204(isBuildingAppList)
        val loadingText = resolveText("app.filter.loading.app_list", "Building app list...")
        val lambdaBehaviorSettingsContentKtAppPackagesCleared = if (specificBehaviorEditorDialogLambda180(selectedAppPackages).isEmpty()) null else remember(selectedAppPackages) { lambdaBehaviorSettingsContentKtAppPackagesCleared2(selectedAppPackages) }
        // Not remembered, so a new OpenAppPicker is created on every recomposition; it receives
        // the scope and cache it needs to build the app list before showing the picker.
        val lambdaBehaviorSettingsContentKtAppPickerOpen = OpenAppPicker(dialogScope, isBuildingAppList, installedAppsForPicker, isAppPickerVisible, context, appLabelCache)
        SelectionFieldCard(applicationsLabel, applicationsValue, isBuilding, loadingText, lambdaBehaviorSettingsContentKtAppPackagesCleared, onOpen = lambdaBehaviorSettingsContentKtAppPickerOpen)
        Spacer(Modifier.height(12.dp))
        val channelsLabel = filterPickerFieldLabel(resolveText, "app.filter.picker.app_channels", "Select app channels")
        val channelsValue = selectedChannelIdDisplayValue
        // The channel card follows the same pattern with its own types: null while the list is
        // empty, otherwise a remembered ClearSelectedChannels.
        val lambdaBehaviorSettingsContentKtChannelIdsCleared = if (specificBehaviorEditorDialogLambda219(selectedChannelIds).isEmpty()) null else remember(selectedChannelIds) { ClearSelectedChannels(selectedChannelIds) }
        val lambdaBehaviorSettingsContentKtChannelIdPickerToggle = remember(isChannelIdPickerVisible) { ShowChannelIdPicker(isChannelIdPickerVisible) }
        SelectionFieldCard(channelsLabel, channelsValue, onClear = lambdaBehaviorSettingsContentKtChannelIdsCleared, onOpen = lambdaBehaviorSettingsContentKtChannelIdPickerToggle)
        Spacer(Modifier.height(12.dp))
        // Only the first entry reaches the row. For example, the list [2, 1] shows 2, and an empty
        // list gives null.
        val selectedPriority = specificBehaviorEditorDialogLambda211(selectedPriorities).firstOrNull()
        // The handler is built over the whole priorities list holder, even though the row shows
        // only one value.
        val lambdaBehaviorSettingsContentKtPrioritiesChanged = remember(selectedPriorities) { lambdaBehaviorSettingsContentKtPrioritiesChanged2(selectedPriorities) }
        StandardPriorityFilterRow(selectedPriority, resolveText, lambdaBehaviorSettingsContentKtPrioritiesChanged)
    }
}
