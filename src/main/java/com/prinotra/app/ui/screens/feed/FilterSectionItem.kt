/*
 * Renders one filter section of a lazy list, chosen by index: the index picks a section id from
 * items, and the ids "text", "extended" and "state" each build an ExpandableFilterSection with a
 * title, summary, optional clear action, header content and body. Each section's open or closed
 * flag lives in a caller-owned MutableState. Toggling a section first reports its id to
 * expandFilterSection and then flips that flag. The state section also checks
 * params.isStateFilterLocked, which changes its summary and hides its clear action and header
 * content. Picker visibility states, the coroutine scope and the context pass straight through to
 * the section bodies.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import android.content.Context
import com.prinotra.app.ui.components.filters.ExpandableFilterSection
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable LazyItemScope-with-Int function type, so an instance can be passed
 * where that item-content lambda shape is expected. The captured Strings and Booleans stay fixed
 * for this instance, while the MutableState fields are read again on each invocation.
 */
internal class FilterSectionItem(
    private val items: List<String>,
    private val resolveText: (key: String, fallback: String) -> String,
    private val hasTextSectionFilters: Boolean,
    private val params: NotificationFeedContentParams,
    private val expandFilterSection: (String) -> Unit,
    private val isStandardSectionExpandedDelegate: MutableState<Boolean>,
    private val standardSummary: String,
    private val hasExtendedSectionFilters: Boolean,
    private val isAdvancedSectionExpandedDelegate: MutableState<Boolean>,
    private val advancedSummary: String,
    private val stateSummary: String,
    private val hasStateSectionFilters: Boolean,
    private val isStateSectionExpandedDelegate: MutableState<Boolean>,
    private val canAddTextOrBlock: Boolean,
    private val canAddTitleAndBlock: Boolean,
    private val canAddTextAndBlock: Boolean,
    private val canAddExtendedOrBlock: Boolean,
    private val selectedOriginDeviceDisplayValue: String,
    private val isOriginDevicePickerVisibleDelegate: MutableState<Boolean>,
    private val selectedCategoryDisplayValue: String,
    private val isCategoryPickerVisibleDelegate: MutableState<Boolean>,
    private val selectedAppDisplayValue: String,
    private val selectedChannelIdDisplayValue: String,
    private val isChannelIdPickerVisibleDelegate: MutableState<Boolean>,
    private val selectedActionDisplayValue: String,
    private val isActionLabelPickerVisibleDelegate: MutableState<Boolean>,
    private val developersModeEnabled: Boolean,
    private val isBuildingAppListDelegate: MutableState<Boolean>,
    private val dialogScope: CoroutineScope,
    private val installedAppsForPickerDelegate: MutableState<List<InstalledAppOption>>,
    private val isAppPickerVisibleDelegate: MutableState<Boolean>,
    private val context: Context,
    private val canAddStateOrBlock: Boolean,
    private val isSpecificBehaviorSelected: Boolean,
    private val selectedAppliedBehaviorDisplayValue: String,
    private val isAppliedBehaviorPickerVisibleDelegate: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {

    // The index must lie within items, since items[index] throws IndexOutOfBoundsException
    // otherwise.
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) { val sectionId = items[index]
        // There is no else branch, so any id other than the three below emits nothing for that
        // item.
        when (sectionId) {
            "text" -> {
                // onToggle calls expandFilterSection before flipping the flag; for example, a
                // collapsed section (false) that is tapped reports "text" and then becomes true.
                ExpandableFilterSection(
                    title = resolveText("app.filter.section.text", "Text filters"),
                    expanded = isStandardSectionExpandedDelegate.value,
                    onToggle = {
                        expandFilterSection("text")
                        isStandardSectionExpandedDelegate.value = !isStandardSectionExpandedDelegate.value
                    },
                    summary = standardSummary,
                    trailingAction = if (hasTextSectionFilters) params.onClearTextOrBlocks else null,
                    primaryAction = if (isStandardSectionExpandedDelegate.value) {
                        {
                            // This header content is built only while the flag is true, so a
                            // toggle adds it or drops it on the next composition.
                            TextSectionContent(params, canAddTextOrBlock, resolveText)
                        }
                    } else null,
                    content = {
                        TextSectionBody(params, resolveText, canAddTitleAndBlock, canAddTextAndBlock)
                    },
                )
            }
            "extended" -> {
                ExpandableFilterSection(title = resolveText("app.filter.section.extended", "Extended filters"), expanded = isAdvancedSectionExpandedDelegate.value, onToggle = {
                        expandFilterSection("extended")
                        isAdvancedSectionExpandedDelegate.value = !isAdvancedSectionExpandedDelegate.value
                    }, summary = advancedSummary, trailingAction = if (hasExtendedSectionFilters) {
                        // The clear action is offered only when hasExtendedSectionFilters is true.
                        params.onClearExtendedOrBlocks
                    } else {
                        null
                    }, primaryAction = if (isAdvancedSectionExpandedDelegate.value) {
                        {
                            // As with the text section, this header content exists only while the
                            // extended flag is true.
                            ExtendedSectionContent(params, canAddExtendedOrBlock, resolveText)
                        }
                    } else {
                        null
                    }, content = {
                        ExtendedSectionBody(params = params, resolveText = resolveText, selectedOriginDeviceDisplayValue = selectedOriginDeviceDisplayValue, isOriginDevicePickerVisibleDelegate = isOriginDevicePickerVisibleDelegate, selectedCategoryDisplayValue = selectedCategoryDisplayValue, isCategoryPickerVisibleDelegate = isCategoryPickerVisibleDelegate, selectedAppDisplayValue = selectedAppDisplayValue, selectedChannelIdDisplayValue = selectedChannelIdDisplayValue, isChannelIdPickerVisibleDelegate = isChannelIdPickerVisibleDelegate, selectedActionDisplayValue = selectedActionDisplayValue, isActionLabelPickerVisibleDelegate = isActionLabelPickerVisibleDelegate, developersModeEnabled = developersModeEnabled, isBuildingAppListDelegate = isBuildingAppListDelegate, dialogScope = dialogScope, installedAppsForPickerDelegate = installedAppsForPickerDelegate, isAppPickerVisibleDelegate = isAppPickerVisibleDelegate, context = context)
                    })
            }
            "state" -> {
                // When the state filter is locked, the section can still be expanded and its body
                // still shown, but it cannot be cleared or given header content.
                ExpandableFilterSection(title = resolveText("app.filter.section.state", "State filters"), expanded = isStateSectionExpandedDelegate.value, onToggle = {
                        expandFilterSection("state")
                        isStateSectionExpandedDelegate.value = !isStateSectionExpandedDelegate.value
                    }, summary = if (params.isStateFilterLocked) {
                        "Locked — linked to a behavior"
                    } else {
                        // The unlocked case shows stateSummary; the locked text above is a fixed
                        // string and does not go through resolveText.
                        stateSummary
                    }, trailingAction = if (hasStateSectionFilters && !params.isStateFilterLocked) {
                        // Both conditions must hold; for example, hasStateSectionFilters true with
                        // isStateFilterLocked true yields no clear action.
                        params.onClearStateOrBlocks
                    } else {
                        null
                    }, primaryAction = if (isStateSectionExpandedDelegate.value && !params.isStateFilterLocked) {
                        {
                            // Header content needs the section to be expanded and the filter to be
                            // unlocked.
                            StateSectionContent(params, canAddStateOrBlock, resolveText)
                        }
                    } else {
                        // The body is supplied in every case, locked or not.
                        null
                    }, content = {
                        StateSectionAppliedBehavior(params = params, resolveText = resolveText, developersModeEnabled = developersModeEnabled, isSpecificBehaviorSelected = isSpecificBehaviorSelected, selectedAppliedBehaviorDisplayValue = selectedAppliedBehaviorDisplayValue, isAppliedBehaviorPickerVisibleDelegate = isAppliedBehaviorPickerVisibleDelegate)
                    })
            }
        }
    }
}
