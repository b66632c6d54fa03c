/*
 * Rebuilds the state OR filter blocks from the four-slot lists produced by StateOrBlockListSave,
 * and returns one default block when nothing usable is restored.
 */
package com.prinotra.app.ui.screens.feed

@Suppress("UNCHECKED_CAST")
internal object StateOrBlockListRestore : (List<List<Any?>>) -> List<StateOrBlockState> {
    override fun invoke(value: List<List<Any?>>): List<StateOrBlockState> {
        // Non-list entries are dropped. Each kept entry needs all four slots, with slot 1 a
        // non-null Boolean, or reading it throws.
        val blocks = value.mapNotNull { saved ->
            (saved as? List<*>)?.let { block ->
                StateOrBlockState(
                    selectedOutboundStates = block[0] as List<String>,
                    filterByKeepUntilManual = block[1] as Boolean,
                    selectedBehaviorModes = block[2] as List<String>,
                    selectedAppliedBehaviorIds = block[3] as List<String>
                )
            }
        }
        return blocks.ifEmpty {
            listOf(StateOrBlockState())
        }
    }
}
