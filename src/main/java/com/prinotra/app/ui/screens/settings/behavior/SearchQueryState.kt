/*
 * Creates a new mutable search query state on each call, starting as an empty string.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object SearchQueryState : () -> MutableState<String> {
    /** Search query, empty at first. */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
