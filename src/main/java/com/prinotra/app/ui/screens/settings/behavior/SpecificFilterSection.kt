/*
 * Builds the collapsible filter panel for specific rules: a title, a summary of how many chip
 * filters are active, an optional reset action and the filter fields. All filter values live in
 * MutableState holders owned by the caller, and this composable only hands them on to
 * ExpandableFilterSection, the reset action and SpecificFilterFieldsContent, so any writes through
 * them are seen by the caller. The active count is supplied by the caller and only read here.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.ui.components.filters.ExpandableFilterSection

@Composable
internal fun SpecificFilterSection(
    resolveText: (key: String, fallback: String) -> String,
    isSpecificFilterShadeExpanded: MutableState<Boolean>,
    activeSpecificChipFilterCount: Int,
    specificFilterQuery: MutableState<String>,
    specificFilterHandlings: MutableState<Set<SpecificNotificationHandling>>,
    specificFilterEnabledOnly: MutableState<Boolean>,
    specificFilterDisabledOnly: MutableState<Boolean>,
    specificFilterSkipOutbound: MutableState<Boolean>,
    specificFilterForceOutbound: MutableState<Boolean>,
    specificFilterKeepUntilManual: MutableState<Boolean>,
) {
    ExpandableFilterSection(
        title = resolveText("app.filter.title", "Filters"),
        expanded = isSpecificFilterShadeExpanded.value,
        onToggle = remember(isSpecificFilterShadeExpanded) {
            BehaviorToggleFilterShadeAction(isSpecificFilterShadeExpanded)
        },
        summary = if (activeSpecificChipFilterCount == 0) {
            resolveText("app.filter.message.no_filters", "No filters")
        } else {
            resolveText("app.filter.message.active_count_template", "{count} filter(s) active")
                .replace("{count}", activeSpecificChipFilterCount.toString())
        },
        trailingAction = if (activeSpecificChipFilterCount > 0) {
            // The keys list all seven filter holders, so the reset action is rebuilt if any holder
            // object is replaced.
            remember(
                specificFilterQuery,
                specificFilterHandlings,
                specificFilterEnabledOnly,
                specificFilterDisabledOnly,
                specificFilterSkipOutbound,
                specificFilterForceOutbound,
                specificFilterKeepUntilManual,
            ) {
                BehaviorResetFilterAction(
                    specificFilterQuery,
                    specificFilterHandlings,
                    specificFilterEnabledOnly,
                    specificFilterDisabledOnly,
                    specificFilterSkipOutbound,
                    specificFilterForceOutbound,
                    specificFilterKeepUntilManual,
                )
            }
        } else {
            null
        },
        modifier = Modifier.padding(horizontal = 8.dp),
    ) {
        SpecificFilterFieldsContent(
            specificFilterQuery = specificFilterQuery,
            resolveText = resolveText,
            specificFilterHandlings = specificFilterHandlings,
            specificFilterSkipOutbound = specificFilterSkipOutbound,
            specificFilterForceOutbound = specificFilterForceOutbound,
            specificFilterKeepUntilManual = specificFilterKeepUntilManual,
            specificFilterEnabledOnly = specificFilterEnabledOnly,
            specificFilterDisabledOnly = specificFilterDisabledOnly,
        )
    }
}
