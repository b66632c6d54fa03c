/*
 * Renders the search field's label text, resolving the visible word through the supplied
 * resolveText with a lookup key and an English default.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.prinotra.app.ui.components.controls.AppText

internal class AppPickerSearchLabel(
    private val resolveText: (String, String) -> String
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        sourceInformation(
            composer,
            "C3270@156322L58:BehaviorSettingsContent.kt#368moc"
        )
        // Skips the body via skipToGroupEnd when the masked flags equal 2 and the composer is
        // skipping, leaving the previous label in place.
        if ((i and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1733383560,
                    i,
                    -1,
                    "com.prinotra.app.ui.screens.settings.behavior.AppPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BehaviorSettingsContent.kt:3270)"
                )
            }
            // Only the first argument carries content, the resolved search label. The remaining
            // arguments are null or zero values, followed by the composer and the flag integers.
            AppText(
                resolveText("app.common.search", "Search"),
                null,
                null,
                0L,
                null,
                null,
                0,
                0,
                composer,
                0,
                0xfe
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
