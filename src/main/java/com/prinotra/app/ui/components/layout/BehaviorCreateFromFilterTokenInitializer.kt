/*
 * Creates a new Compose integer state starting at zero on each invocation, with no instance shared
 * between calls.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object BehaviorCreateFromFilterTokenInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
