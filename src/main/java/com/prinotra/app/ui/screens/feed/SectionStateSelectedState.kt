/*
 * Returns a new Compose Boolean state, starting false, each time it is invoked.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.functions.Function0

private object SectionStateSelectedState : Function0<MutableState<Boolean>> {
    override operator fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
