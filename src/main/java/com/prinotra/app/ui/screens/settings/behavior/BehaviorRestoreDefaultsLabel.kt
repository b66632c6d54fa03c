/*
 * Shows the Restore default presets… label for a text button, resolving the key
 * app.behavior.restore_defaults with that same fallback. It differs from the other labels here in
 * passing 1 and TextOverflow.Ellipsis, along with different trailing integers, to AppText. The
 * RowScope receiver is unused. On the skip path the method returns early, so no trace end call
 * follows.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.style.TextOverflow
import com.prinotra.app.ui.components.controls.AppText

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorRestoreDefaultsLabel(
    private val resolveText: (String, String) -> String,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(textButtonScope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C715@37551L263:BehaviorSettingsContent.kt#368moc")
        // The body runs when either the mask test on changed fails or the composer is not
        // skipping.
        if (changed and 0x51 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    key = -1501006519,
                    dirty1 = changed,
                    dirty2 = -1,
                    info = "com.prinotra.app.ui.screens.settings.behavior.BehaviorSettingsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BehaviorSettingsContent.kt:715)",
                )
            }
            val text = resolveText(
                "app.behavior.restore_defaults",
                "Restore default presets…",
            )
            // Single line, ellipsized when too long.
            AppText(
                text,
                null,
                null,
                0L,
                null,
                null,
                1,
                TextOverflow.Ellipsis,
                composer,
                14155776,
                62,
            )
        } else {
            composer.skipToGroupEnd()
            // Returning here keeps the traceEventEnd call below off the path where traceEventStart
            // never ran.
            return
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
