/*
 * Produces a new Compose state holding an ObjectOriginView, starting at USER, each time it is
 * invoked.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal object FilterPresetPickerSelectedOriginView : () -> MutableState<ObjectOriginView> {
    override fun invoke(): MutableState<ObjectOriginView> = androidx.compose.runtime.mutableStateOf(ObjectOriginView.USER)
}
