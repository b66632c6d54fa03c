/*
 * Renders the filter panel's scrollable section list: a full-width column with a small top gap
 * holds one height-capped lazy list whose rows come from FilterSectionsListBuilder. The class is
 * built once with every value the rows need. When invoked as a composable, it hands those values
 * on unchanged to the builder. The MutableState fields are shared objects, so a row that toggles
 * an expansion or picker flag writes straight into the caller's state. The caller then sees the
 * change on its next read without any callback.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Carries the panel's current inputs: the plain Booleans and Strings are snapshots taken when the
 * object was built, while each MutableState is passed by reference. These fields are read-only
 * vals, so a caller that needs fresh summaries, display values or add-permission flags must build
 * a new instance rather than update this one.
 */
internal class FilterSectionsColumnContent(
    private val filterCloseFlingNestedScroll: NestedScrollConnection,
    private val filterListState: LazyListState,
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
) {
    // Emits the panel when called from a composable. Each recomposition of this call constructs a
    // new FilterSectionsListBuilder from the fields, so the lazy list receives its content again
    // with whatever values this instance holds at that moment.
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Top-aligned, start-aligned full-width column; the 4 dp top padding adds a small gap
        // above the list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The height cap lays the list out at most 420 dp tall; when its sections together are
            // taller, the surplus scrolls inside the list instead of stretching the panel.
            // nestedScroll routes this list's scroll deltas and flings through
            // filterCloseFlingNestedScroll, which gets them both before and after the list
            // consumes them. filterListState holds the scroll position, so a caller that keeps the
            // same state object keeps the position across recompositions.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .nestedScroll(filterCloseFlingNestedScroll),
                state = filterListState,
                content = FilterSectionsListBuilder(
                    filterSectionOrder = filterSectionOrder,
                    resolveText = resolveText,
                    hasTextSectionFilters = hasTextSectionFilters,
                    params = params,
                    expandFilterSection = expandFilterSection,
                    isStandardSectionExpanded = isStandardSectionExpanded,
                    standardSummary = standardSummary,
                    hasExtendedSectionFilters = hasExtendedSectionFilters,
                    isAdvancedSectionExpanded = isAdvancedSectionExpanded,
                    advancedSummary = advancedSummary,
                    stateSummary = stateSummary,
                    hasStateSectionFilters = hasStateSectionFilters,
                    isStateSectionExpanded = isStateSectionExpanded,
                    canAddTextOrBlock = canAddTextOrBlock,
                    canAddTitleAndBlock = canAddTitleAndBlock,
                    canAddTextAndBlock = canAddTextAndBlock,
                    canAddExtendedOrBlock = canAddExtendedOrBlock,
                    selectedOriginDeviceDisplayValue = selectedOriginDeviceDisplayValue,
                    isOriginDevicePickerVisible = isOriginDevicePickerVisible,
                    selectedCategoryDisplayValue = selectedCategoryDisplayValue,
                    isCategoryPickerVisible = isCategoryPickerVisible,
                    selectedAppDisplayValue = selectedAppDisplayValue,
                    selectedChannelIdDisplayValue = selectedChannelIdDisplayValue,
                    isChannelIdPickerVisible = isChannelIdPickerVisible,
                    selectedActionDisplayValue = selectedActionDisplayValue,
                    isActionLabelPickerVisible = isActionLabelPickerVisible,
                    developersModeEnabled = developersModeEnabled,
                    isBuildingAppList = isBuildingAppList,
                    dialogScope = dialogScope,
                    installedAppsForPicker = installedAppsForPicker,
                    isAppPickerVisible = isAppPickerVisible,
                    context = context,
                    canAddStateOrBlock = canAddStateOrBlock,
                    isSpecificBehaviorSelected = isSpecificBehaviorSelected,
                    selectedAppliedBehaviorDisplayValue = selectedAppliedBehaviorDisplayValue,
                    isAppliedBehaviorPickerVisible = isAppliedBehaviorPickerVisible
                )
            )
        }
    }
}
