/*
 * Turns each state OR block into a four-slot list in the order StateOrBlockListRestore expects:
 * outbound states, the keep-until-manual flag, behavior modes, then applied behavior ids. The
 * scope is unused.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.saveable.SaverScope

internal object StateOrBlockListSave : (
    SaverScope,
    List<StateOrBlockState>
) -> List<List<Any?>> {
    override fun invoke(
        scope: androidx.compose.runtime.saveable.SaverScope,
        value: List<StateOrBlockState>
    ): List<List<Any?>> = value.map { block ->
        listOf(
            block.selectedOutboundStates,
            block.filterByKeepUntilManual,
            block.selectedBehaviorModes,
            block.selectedAppliedBehaviorIds
        )
    }
}
