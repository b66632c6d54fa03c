/*
 * Pairs text and extended OR-block states, without any state block.
 */
package com.prinotra.app.ui.screens.feed

internal data class MinimalAutoFilterPrefill(
    val textOrBlock: TextOrBlockState,
    val extendedOrBlock: ExtendedOrBlockState
)
