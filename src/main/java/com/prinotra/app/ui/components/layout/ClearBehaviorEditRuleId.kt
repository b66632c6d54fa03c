/*
 * Sets the captured nullable String state back to null on every call.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

internal class ClearBehaviorEditRuleId(
    private val requestedBehaviorEditRuleId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        requestedBehaviorEditRuleId.value = null
    }
}
