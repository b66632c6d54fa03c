/*
 * Each call returns a separate Compose state holding a nullable string, starting at null.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.functions.Function0

private object ExpandedFilterNameState : Function0<MutableState<String?>> {
    override operator fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
