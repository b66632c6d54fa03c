/*
 * Draws an icon button that empties the shared search query, and shows it only while that query is
 * non-empty. The click handler is a ClearQueryAction kept in the composer's remembered slot. The
 * button's content is an AppPickerClearIcon, built with the same resolveText this class receives.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda

internal class AppPickerClearButton(
    private val query: MutableState<String>,
    private val resolveText: (String, String) -> String
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        sourceInformation(
            composer,
            "C3274@156654L14,3274@156633L335:BehaviorSettingsContent.kt#368moc"
        )
        // When the flags in i, masked with 0xB, equal 2 and the composer is skipping,
        // skipToGroupEnd keeps the earlier output and none of the body below runs.
        if ((i and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -494664939,
                    i,
                    -1,
                    "com.prinotra.app.ui.screens.settings.behavior.AppPickerDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BehaviorSettingsContent.kt:3273)"
                )
            }
            // The clear button is only shown while there is a query to clear
            if (query.value.length > 0) {
                composer.startReplaceableGroup(-668671563)
                sourceInformation(
                    composer,
                    "CC(remember):BehaviorSettingsContent.kt#9igjgp"
                )
                // The stored ClearQueryAction is rebuilt only when composer.changed reports a
                // different query state or nothing has been remembered yet (Composer.Empty).
                // Otherwise the same instance is reused, so IconButton gets the same onClick
                // object across recompositions.
                val invalid = composer.changed(query)
                val query = query
                var value = composer.rememberedValue()
                if (invalid || value === Composer.Empty) {
                    value =
                        ClearQueryAction(query)
                    composer.updateRememberedValue(value)
                }
                val clearQuery = value as () -> Unit
                composer.endReplaceableGroup()
                IconButton(
                    clearQuery,
                    null,
                    false,
                    null,
                    null,
                    composableLambda(
                        composer,
                        1985866269,
                        true,
                        AppPickerClearIcon(resolveText)
                    ),
                    composer,
                    196608,
                    0x1e
                )
            }
            // This check is the same as the one guarding traceEventStart, so an end event is only
            // emitted when a start was.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
