/*
 * Returns a new nullable String Compose state, starting at null, each time it is invoked.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FeedBehaviorRuleIdInitializer : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf(null)
    }
}
