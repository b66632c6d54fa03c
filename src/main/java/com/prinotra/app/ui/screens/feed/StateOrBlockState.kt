/*
 * Immutable bundle of feed filter selections; each list defaults to empty and the
 * keep-until-manual flag to false.
 */
package com.prinotra.app.ui.screens.feed

data class StateOrBlockState(
    val selectedOutboundStates: List<String> = emptyList(),
    val filterByKeepUntilManual: Boolean = false,
    val selectedBehaviorModes: List<String> = emptyList(),
    val selectedAppliedBehaviorIds: List<String> = emptyList(),
)
