/*
 * Renders the placeholder text shown in the app picker's search field, resolved through
 * resolveText with a key and an English default.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.prinotra.app.ui.components.controls.AppText

internal class AppPickerSearchPlaceholder(
    private val resolveText: (String, String) -> String
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        sourceInformation(
            composer,
            "C3271@156420L94:BehaviorSettingsContent.kt#368moc"
        )
        // With the masked flags equal to 2 and a skipping composer, the placeholder is left as
        // previously drawn.
        if ((i and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Tracing start and end are each guarded by isTraceInProgress, so the two stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1320477353,
                    i,
                    -1,
                    "com.prinotra.app.ui.screens.settings.behavior.AppPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BehaviorSettingsContent.kt:3271)"
                )
            }
            // The placeholder wording comes from resolveText. All other AppText arguments are null
            // or zero, as in the search label.
            AppText(
                resolveText("app.filter.picker.search_placeholder.app_package", "App/package"),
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
