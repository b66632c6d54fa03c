/*
 * Bridges five caller-owned MutableStates to the ActionBlock composable. Each current value is
 * passed alongside a remembered setter lambda that writes back to the same state. Reading each
 * value during composition subscribes this block, so any change to those states recomposes it and
 * feeds ActionBlock again. The handling setter is the only setter with a side effect: it also
 * writes the keepUntilManual state, so the two must be supplied together.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.preferences.RepostNotificationPriority

/**
 * Composable content block for the action block.
 */
internal class ActionBlockContent(
    private val selectedHandlingState: MutableState<SpecificNotificationHandling>,
    private val keepUntilManualState: MutableState<Boolean>,
    private val repostPriorityOverrideState: MutableState<RepostNotificationPriority?>,
    private val skipOutboundState: MutableState<Boolean>,
    private val forceOutboundState: MutableState<Boolean>,
    private val resolveText: (String, String) -> String
) {
    @Composable
    operator fun invoke() {
        val handlingValue = selectedHandlingState.value
        // Keyed on both holders because the lambda writes to both. remember keeps the same lambda
        // instance across recompositions until either holder object is replaced, so ActionBlock
        // receives stable callbacks.
        val handlingChangeHandler = remember(selectedHandlingState, keepUntilManualState) {
            { handling: SpecificNotificationHandling ->
                selectedHandlingState.value = handling
                // Choosing IGNORE forces keepUntilManual off, since ignored notifications cannot be
                // kept; choosing any other handling leaves the flag as it was.
                if (handling == SpecificNotificationHandling.IGNORE) {
                    keepUntilManualState.value = false
                }
            }
        }
        val repostPriorityValue = repostPriorityOverrideState.value
        val priorityChangeHandler = remember(repostPriorityOverrideState) {
            { priority: RepostNotificationPriority? ->
                repostPriorityOverrideState.value = priority
            }
        }
        val skipOutboundValue = skipOutboundState.value
        val skipOutboundChangeHandler = remember(skipOutboundState) {
            { value: Boolean ->
                skipOutboundState.value = value
            }
        }
        val forceOutboundValue = forceOutboundState.value
        val forceOutboundChangeHandler = remember(forceOutboundState) {
            { value: Boolean ->
                forceOutboundState.value = value
            }
        }
        val keepUntilManualValue = keepUntilManualState.value
        // Like the other single-state setters, this one is rebuilt only when its holder object
        // changes, not when the held value changes.
        val keepUntilManualChangeHandler = remember(keepUntilManualState) {
            { value: Boolean ->
                keepUntilManualState.value = value
            }
        }
        // resolveText is passed through unchanged, so ActionBlock's labels come from the same text
        // resolver this block was built with.
        ActionBlock(
            selectedHandling = handlingValue,
            onHandlingChange = handlingChangeHandler,
            repostPriorityOverride = repostPriorityValue,
            onRepostPriorityOverrideChange = priorityChangeHandler,
            skipOutboundSync = skipOutboundValue,
            onSkipOutboundSyncChange = skipOutboundChangeHandler,
            forceOutboundPriority0 = forceOutboundValue,
            onForceOutboundPriority0Change = forceOutboundChangeHandler,
            keepUntilManual = keepUntilManualValue,
            onKeepUntilManualChange = keepUntilManualChangeHandler,
            resolveText = resolveText
        )
    }
}
