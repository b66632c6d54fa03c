/*
 * Sets the shared pending preset name to null when invoked and has no other side effect.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class NotificationFeedScreenKt_NotificationFeedScreen_65_3_1_1(private val pendingBehaviorLinkedSavePresetName: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        pendingBehaviorLinkedSavePresetName.value = null
    }
}
