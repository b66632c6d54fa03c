/*
 * Holds one feed filter's three lists of block states with its preset name.
 */
package com.prinotra.app.ui.screens.feed

internal data class FeedFilterSnapshot(
    val textOrBlocks: List<TextOrBlockState>,
    val extendedOrBlocks: List<ExtendedOrBlockState>,
    val stateOrBlocks: List<StateOrBlockState>,
    val filterPresetName: String
)
