/*
 * Returns a new Compose state holding a nullable String, starting at null, each time the object is
 * invoked.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BehaviorCreateFromFilterNameInitializer : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf(null)
    }
}
