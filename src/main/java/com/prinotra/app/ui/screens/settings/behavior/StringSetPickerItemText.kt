/*
 * Renders one picker item by passing its string unchanged to AppText.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Composable
internal fun stringSetPickerItemText(item: String) {
    AppText(item)
}
