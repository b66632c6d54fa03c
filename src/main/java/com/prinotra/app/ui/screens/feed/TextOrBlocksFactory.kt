/*
 * Creates a new Compose state whose list holds exactly one default text OR block.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TextOrBlocksFactory : () -> MutableState<List<TextOrBlockState>> {
    override fun invoke() = mutableStateOf(listOf(TextOrBlockState()))
}
