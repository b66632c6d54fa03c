/*
 * Renders the Close text for a text button, resolving the key app.common.close with the fallback
 * Close and passing the result to AppText. It runs as RowScope content, and the RowScope receiver
 * is not used. Unlike the Function2 labels, the test here is inverted: the body runs when the mask
 * test or the skipping check fails, and the skip branch returns early.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.prinotra.app.ui.components.controls.AppText

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorCloseLabel(
    private val resolveText: (String, String) -> String,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(textButtonScope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C722@37962L56:BehaviorSettingsContent.kt#368moc")
        if (changed and 0x51 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    key = -755781632,
                    dirty1 = changed,
                    dirty2 = -1,
                    info = "com.prinotra.app.ui.screens.settings.behavior.BehaviorSettingsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BehaviorSettingsContent.kt:722)",
                )
            }
            val text = resolveText(
                "app.common.close",
                "Close",
            )
            AppText(
                text,
                null,
                null,
                0L,
                null,
                null,
                0,
                0,
                composer,
                0,
                254,
            )
        } else {
            // The early return keeps the trace end call off the skip path, where no start event
            // was recorded.
            composer.skipToGroupEnd()
            return
        }
        // This point is reached only after the body has run, so the end call pairs with the
        // guarded start above.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
