/*
 * Produces a new Boolean Compose state that starts false each time it is invoked.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BehaviorEditorFromFilterInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
