/*
 * Draws a filled Clear icon whose content description comes from resolveText with the key
 * app.common.clear and the fallback Clear. It runs as a composable body typed as Function2 of
 * Composer and changed flags, so the caller's composer drives it. When the skip check passes, the
 * whole group is skipped and resolveText is not called.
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

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorClearIconLabel(
    private val resolveText: (String, String) -> String,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C562@28262L101:BehaviorSettingsContent.kt#368moc")
        // Skipping needs both the mask test on changed to pass and the composer to report
        // skipping; if either fails, the icon is emitted again.
        if (changed and 0xB == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    key = -1181223444,
                    dirty1 = changed,
                    dirty2 = -1,
                    info = "com.prinotra.app.ui.screens.settings.behavior.BehaviorSettingsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BehaviorSettingsContent.kt:562)",
                )
            }
            Icon(
                Icons.Filled.Clear,
                resolveText(
                    "app.common.clear",
                    "Clear",
                ),
                null,
                0L,
                composer,
                0,
                12,
            )
            // The end event sits in the same drawing branch as the start event and is guarded by
            // the same tracing check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
