/*
 * Draws the feed's filter controls as an extension on NotificationFeedContentParams: it reads the
 * current selections from the receiver and sends changes back through action objects built from
 * it. An OR-block tab strip comes first when there are several blocks, then the origin, category,
 * application, channel, action, optional grouping and priority controls. No picker dialogs are
 * drawn here. Most fields only set a MutableState flag owned by the caller, and that flag opens
 * the picker elsewhere. The application field first loads the installed-app list on dialogScope,
 * and uses isBuildingAppList both to show progress and to ignore repeated taps.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.AppText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun NotificationFeedContentParams.FilterControlsContent(
    resolveText: (String, String) -> String,
    selectedOriginDeviceDisplayValue: String,
    isOriginDevicePickerVisible: MutableState<Boolean>,
    selectedCategoryDisplayValue: String,
    isCategoryPickerVisible: MutableState<Boolean>,
    selectedAppDisplayValue: String,
    selectedChannelIdDisplayValue: String,
    isChannelIdPickerVisible: MutableState<Boolean>,
    selectedActionDisplayValue: String,
    isActionLabelPickerVisible: MutableState<Boolean>,
    developersModeEnabled: Boolean,
    isBuildingAppList: MutableState<Boolean>,
    dialogScope: CoroutineScope,
    installedAppsForPicker: MutableState<List<InstalledAppOption>>,
    isAppPickerVisible: MutableState<Boolean>,
    context: Context,
) {
    // The tab strip and remove button appear only when there are two or more OR blocks. With a
    // single block there is nothing to switch between and nothing to remove from here.
    if (extendedOrBlocks.size > 1) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            extendedOrBlocks.forEachIndexed { idx, _ ->
                val isSelected = idx == selectedExtendedOrBlockIndex
                // Tab labels are one-based, so index 0 shows "OR 1" and index 2 shows "OR 3". This
                // label is not passed through resolveText.
                val tabLabel = "OR ${idx + 1}"
                Surface(
                    onClick = { onSelectExtendedOrBlockIndex(idx) },
                    shape = MaterialTheme.shapes.small,
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.surface
                    } else {
                        Color.Transparent
                    },
                    contentColor = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
                    },
                    tonalElevation = 0.dp,
                    shadowElevation = if (isSelected) 1.dp else 0.dp,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        AppText(
                            text = tabLabel,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.weight(1f))
            // The remove callback gets no index, so it acts on whichever block the receiver
            // currently holds as selected.
            IconButton(
                onClick = onRemoveSelectedExtendedOrBlock,
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = resolveText(
                        "app.filter.remove_or_block",
                        "Remove OR block",
                    ),
                )
            }
        }
    }
    // The selected origins are copied into a Set for the row. Each toggle builds a new
    // OriginToggledAction from the receiver and calls it with the toggled origin.
    OriginFilterRow(selectedOrigins = selectedOrigins.toSet(), onToggleOriginFilter = { OriginToggledAction(this)(it) }, resolveText = resolveText)
    // The device field is shown only while "EXTERNAL" is a selected origin. Deselecting that
    // origin hides the field but does not clear selectedOriginDeviceIds here.
    if (selectedOrigins.contains("EXTERNAL")) {
        // The open callback is remembered per MutableState instance, so the same lambda survives
        // recomposition. The category, channel and action fields follow the same pattern. Each
        // onClear is null when its selection is empty.
        SelectionFieldCard(
            label = filterPickerFieldLabel(
                resolveText = resolveText,
                resourceKey = "app.filter.picker.external_devices",
                fallbackLabel = "Select external devices",
            ),
            selectedValue = selectedOriginDeviceDisplayValue,
            onOpen = remember(isOriginDevicePickerVisible) {
                { isOriginDevicePickerVisible.value = true }
            },
            onClear = if (selectedOriginDeviceIds.isEmpty()) null else { ClearOriginDeviceIdsAction(this) },
        )
        Spacer(modifier = Modifier.height(12.dp))
    }
    SelectionFieldCard(
        label = filterPickerFieldLabel(
            resolveText = resolveText,
            resourceKey = "app.filter.picker.categories",
            fallbackLabel = "Select categories",
        ),
        selectedValue = selectedCategoryDisplayValue,
        onOpen = remember(isCategoryPickerVisible) {
            { isCategoryPickerVisible.value = true }
        },
        onClear = if (selectedCategories.isEmpty()) null else { ClearCategoriesAction(this) },
    )
    Spacer(modifier = Modifier.height(12.dp))

    // Unlike the other fields, this onOpen is not remembered, and it loads data before raising the
    // picker flag.
    SelectionFieldCard(
        label = filterPickerFieldLabel(
            resolveText = resolveText,
            resourceKey = "app.filter.picker.applications",
            fallbackLabel = "Select applications",
        ),
        selectedValue = selectedAppDisplayValue,
        isLoading = isBuildingAppList.value,
        loadingLabel = "Building app list...",
        onClear = if (selectedAppPackages.isEmpty()) null else { ClearAppPackagesAction(this) },
        onOpen = {
            if (isBuildingAppList.value) {
                // The flag is set synchronously below, before the coroutine starts. So a second
                // tap during loading returns here, and only one load runs at a time.
                return@SelectionFieldCard
            }
            // Builds the installed app list off the main thread before showing the picker.
            isBuildingAppList.value = true
            dialogScope.launch {
                // Any exception from loading produces an empty list. The picker still opens, just
                // with no apps to choose from.
                val options = runCatching {
                    // The app scan runs on Dispatchers.Default. The assignments that follow run
                    // back on dialogScope's own dispatcher.
                    withContext(Dispatchers.Default) {
                        context.loadInstalledApps()
                    }
                }.getOrDefault(emptyList())
                // The options are stored before the picker flag is raised, so the picker never
                // shows the previous list on its first frame.
                installedAppsForPicker.value = options
                isBuildingAppList.value = false
                isAppPickerVisible.value = true
            }
        },
    )
    Spacer(modifier = Modifier.height(12.dp))
    SelectionFieldCard(
        label = filterPickerFieldLabel(
            resolveText = resolveText,
            resourceKey = "app.filter.picker.app_channels",
            fallbackLabel = "Select app channels",
        ),
        selectedValue = selectedChannelIdDisplayValue,
        onOpen = remember(isChannelIdPickerVisible) {
            { isChannelIdPickerVisible.value = true }
        },
        onClear = if (selectedChannelIds.isEmpty()) null else { ClearChannelSelectionAction(this) },
    )
    Spacer(modifier = Modifier.height(12.dp))
    ActionAvailabilityFilterRow(
        selectedActionMode = selectedActionMode,
        onSelectActionMode = { OnActionModeSelectedAction(this)(it) },
        resolveText = resolveText,
    )
    // The action-label field appears only in "HAS_ACTIONS" mode. Switching to another mode hides
    // it without clearing selectedActionLabels here.
    if (selectedActionMode == "HAS_ACTIONS") {
        Spacer(modifier = Modifier.height(12.dp))
        SelectionFieldCard(
            label = filterPickerFieldLabel(
                resolveText = resolveText,
                resourceKey = "app.filter.picker.actions",
                fallbackLabel = "Select actions",
            ),
            selectedValue = selectedActionDisplayValue,
            onOpen = remember(isActionLabelPickerVisible) {
                { isActionLabelPickerVisible.value = true }
            },
            onClear = if (selectedActionLabels.isEmpty()) null else { ClearActionLabelsAction(this) },
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
    // The grouping row and its spacer are added only in developers mode. Otherwise the priority
    // row follows the action controls directly.
    if (developersModeEnabled) {
        GroupingFilterRow(
            selectedGroupingMode = selectedGroupingMode,
            onGroupingModeChanged = onSelectGroupingMode,
            resolveText = resolveText,
        )
        Spacer(modifier = Modifier.height(12.dp))
    }
    // The priority row shows a single selection: the first entry of selectedPriorities, or null
    // when the list is empty. Changes go through a PrioritySelectedAction built from the receiver.
    StandardPriorityFilterRow(
        selectedPriority = selectedPriorities.firstOrNull(),
        onSelectPriority = { PrioritySelectedAction(this)(it) },
        resolveText = resolveText,
    )
}
