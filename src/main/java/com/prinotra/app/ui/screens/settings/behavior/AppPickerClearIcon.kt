/*
 * Draws the filled Clear icon shown inside the app picker's clear button, with an accessibility
 * label obtained from resolveText.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class AppPickerClearIcon(
    private val resolveText: (String, String) -> String
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        sourceInformation(
            composer,
            "C3275@156704L234:BehaviorSettingsContent.kt#368moc"
        )
        // This is the same skip check as the clear button's: with those flags and a skipping
        // composer, the icon is not redrawn and the previous one stays.
        if ((i and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1985866269,
                    i,
                    -1,
                    "com.prinotra.app.ui.screens.settings.behavior.AppPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BehaviorSettingsContent.kt:3275)"
                )
            }
            // The second argument is Icon's content description, taken from resolveText with a
            // lookup key and an English default. The Clear vector comes from the Material icons
            // set.
            Icon(
                Icons.Filled.Clear,
                resolveText("app.filter.a11y.clear_app_filter", "Clear app filter"),
                null,
                0L,
                composer,
                0,
                0xc
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
