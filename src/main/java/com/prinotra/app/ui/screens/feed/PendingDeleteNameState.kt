/*
 * Returns a new nullable-string Compose state, starting at null; separate calls never share one
 * instance.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.functions.Function0

private object PendingDeleteNameState : Function0<MutableState<String?>> {
    override operator fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
