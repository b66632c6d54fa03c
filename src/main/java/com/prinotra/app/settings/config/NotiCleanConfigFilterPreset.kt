/*
 * A named filter preset that groups text, extended and state filter lists, each empty by default,
 * with an optional linked behavior.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigFilterPreset(
    val name: String,
    val textFilters: List<NotiCleanConfigTextFilter> = emptyList(),
    val extendedFilters: List<NotiCleanConfigExtendedFilter> = emptyList(),
    val stateFilters: List<NotiCleanConfigStateFilter> = emptyList(),
    val linkedBehavior: NotiCleanConfigBehavior? = null,
)
