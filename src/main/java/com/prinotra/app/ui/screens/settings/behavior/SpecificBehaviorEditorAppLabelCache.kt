/*
 * Factory in which each call creates a new observable state holding an empty map from string keys
 * to string labels.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SpecificBehaviorEditorAppLabelCache : () -> MutableState<Map<String, String>> {
    override fun invoke(): MutableState<Map<String, String>> = mutableStateOf<Map<String, String>>(emptyMap<String, String>())

}
