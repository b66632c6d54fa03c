/*
 * Fills a lazy list with one row per filter section, in the order given by filterSectionOrder,
 * followed by a single footer row. Because it is a (LazyListScope) -> Unit, an instance is passed
 * directly as a LazyColumn's content, and LazyColumn calls invoke to register the rows. Each row
 * is drawn by a FilterSectionItem that gets the whole order list plus its index, along with the
 * shared flags, summaries and MutableState holders. The footer gets only params, resolveText and
 * expandFilterSection.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the same values as the column that builds it and forwards them unchanged. Each
 * MutableState reaches the rows as the same object, so a write made in a row reaches the caller.
 */
internal class FilterSectionsListBuilder(
    private val filterSectionOrder: List<String>,
    private val resolveText: (String, String) -> String,
    private val hasTextSectionFilters: Boolean,
    private val params: NotificationFeedContentParams,
    private val expandFilterSection: (String) -> Unit,
    private val isStandardSectionExpanded: MutableState<Boolean>,
    private val standardSummary: String,
    private val hasExtendedSectionFilters: Boolean,
    private val isAdvancedSectionExpanded: MutableState<Boolean>,
    private val advancedSummary: String,
    private val stateSummary: String,
    private val hasStateSectionFilters: Boolean,
    private val isStateSectionExpanded: MutableState<Boolean>,
    private val canAddTextOrBlock: Boolean,
    private val canAddTitleAndBlock: Boolean,
    private val canAddTextAndBlock: Boolean,
    private val canAddExtendedOrBlock: Boolean,
    private val selectedOriginDeviceDisplayValue: String,
    private val isOriginDevicePickerVisible: MutableState<Boolean>,
    private val selectedCategoryDisplayValue: String,
    private val isCategoryPickerVisible: MutableState<Boolean>,
    private val selectedAppDisplayValue: String,
    private val selectedChannelIdDisplayValue: String,
    private val isChannelIdPickerVisible: MutableState<Boolean>,
    private val selectedActionDisplayValue: String,
    private val isActionLabelPickerVisible: MutableState<Boolean>,
    private val developersModeEnabled: Boolean,
    private val isBuildingAppList: MutableState<Boolean>,
    private val dialogScope: CoroutineScope,
    private val installedAppsForPicker: MutableState<List<InstalledAppOption>>,
    private val isAppPickerVisible: MutableState<Boolean>,
    private val context: Context,
    private val canAddStateOrBlock: Boolean,
    private val isSpecificBehaviorSelected: Boolean,
    private val selectedAppliedBehaviorDisplayValue: String,
    private val isAppliedBehaviorPickerVisible: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    // Only registers rows and draws nothing itself; Compose runs the item lambdas later, as rows
    // come into view.
    override fun invoke(lazyColumn: LazyListScope) {
        // Each section string doubles as its row key, so entries in filterSectionOrder must be
        // unique, because LazyColumn rejects a key used twice. Keys let a row's state follow its
        // section when the order changes: going from [a, b] to [b, a] moves a's state to index 1
        // instead of reusing what index 0 held. An empty order gives zero section rows and leaves
        // only the footer. Each item builds a FilterSectionItem and invokes it with the item scope
        // and the index, alongside the full list.
        lazyColumn.items(
            count = filterSectionOrder.size,
            key = { filterSectionOrder[it] },
        ) { index ->
            FilterSectionItem(
                items = filterSectionOrder,
                resolveText = resolveText,
                hasTextSectionFilters = hasTextSectionFilters,
                params = params,
                expandFilterSection = expandFilterSection,
                isStandardSectionExpandedDelegate = isStandardSectionExpanded,
                standardSummary = standardSummary,
                hasExtendedSectionFilters = hasExtendedSectionFilters,
                isAdvancedSectionExpandedDelegate = isAdvancedSectionExpanded,
                advancedSummary = advancedSummary,
                stateSummary = stateSummary,
                hasStateSectionFilters = hasStateSectionFilters,
                isStateSectionExpandedDelegate = isStateSectionExpanded,
                canAddTextOrBlock = canAddTextOrBlock,
                canAddTitleAndBlock = canAddTitleAndBlock,
                canAddTextAndBlock = canAddTextAndBlock,
                canAddExtendedOrBlock = canAddExtendedOrBlock,
                selectedOriginDeviceDisplayValue = selectedOriginDeviceDisplayValue,
                isOriginDevicePickerVisibleDelegate = isOriginDevicePickerVisible,
                selectedCategoryDisplayValue = selectedCategoryDisplayValue,
                isCategoryPickerVisibleDelegate = isCategoryPickerVisible,
                selectedAppDisplayValue = selectedAppDisplayValue,
                selectedChannelIdDisplayValue = selectedChannelIdDisplayValue,
                isChannelIdPickerVisibleDelegate = isChannelIdPickerVisible,
                selectedActionDisplayValue = selectedActionDisplayValue,
                isActionLabelPickerVisibleDelegate = isActionLabelPickerVisible,
                developersModeEnabled = developersModeEnabled,
                isBuildingAppListDelegate = isBuildingAppList,
                dialogScope = dialogScope,
                installedAppsForPickerDelegate = installedAppsForPicker,
                isAppPickerVisibleDelegate = isAppPickerVisible,
                context = context,
                canAddStateOrBlock = canAddStateOrBlock,
                isSpecificBehaviorSelected = isSpecificBehaviorSelected,
                selectedAppliedBehaviorDisplayValue = selectedAppliedBehaviorDisplayValue,
                isAppliedBehaviorPickerVisibleDelegate = isAppliedBehaviorPickerVisible
            ).invoke(this, index)
        }

        // Registered after the section rows, so the footer is always the last row. It has no
        // explicit key, so Compose keys it by its position.
        lazyColumn.item {
            FilterSectionFooter(
                params = params,
                resolveText = resolveText,
                expandFilterSection = expandFilterSection
            )
        }
    }
}
