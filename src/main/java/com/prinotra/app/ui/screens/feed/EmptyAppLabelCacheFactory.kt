/*
 * Each call returns a new Compose state holder that starts with an empty string-to-string map.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EmptyAppLabelCacheFactory : Function0<MutableState<Map<String, String>>> {
    override fun invoke(): MutableState<Map<String, String>> {
        return mutableStateOf(emptyMap())
    }
}
