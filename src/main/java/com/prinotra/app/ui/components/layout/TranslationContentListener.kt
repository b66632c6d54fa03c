/*
 * Callback that copies each reported translation content version into a shared int state,
 * replacing the previous value.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableIntState

/**
 * Stores the latest translation content version.
 */
internal class TranslationContentListener(
    private val translationContentVersion: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(version: Int) {
        translationContentVersion.intValue = version
    }
}
