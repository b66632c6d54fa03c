/*
 * Groups text, extended and state OR-block states for one prefill.
 */
package com.prinotra.app.ui.screens.feed

internal data class MaximalAutoFilterPrefill(
    val textOrBlock: TextOrBlockState,
    val extendedOrBlock: ExtendedOrBlockState,
    val stateOrBlock: StateOrBlockState
)
