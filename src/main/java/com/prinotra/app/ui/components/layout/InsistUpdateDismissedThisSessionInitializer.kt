/*
 * Returns a new Boolean Compose state set to false each time the object is invoked.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InsistUpdateDismissedThisSessionInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
