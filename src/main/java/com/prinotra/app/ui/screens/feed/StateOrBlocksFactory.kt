/*
 * Creates a new Compose state whose list starts with exactly one default state OR block.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StateOrBlocksFactory : () -> MutableState<List<StateOrBlockState>> {
    override fun invoke() = mutableStateOf(listOf(StateOrBlockState()))
}
