/*
 * Returns a new Compose boolean state that, unlike its sibling flags, starts true rather than
 * false.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object StandardSectionExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
