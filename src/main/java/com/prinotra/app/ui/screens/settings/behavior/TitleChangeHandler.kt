/*
 * Writes each new title text straight into the shared state and can be passed wherever a (String)
 * -> Unit callback is expected.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

@Suppress("BackingPropertyNaming")
internal class TitleChangeHandler(
    private val titleValueState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        titleValueState.value = newValue
    }
}
