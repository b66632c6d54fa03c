/*
 * Composable label content that shows the rule-name text. It asks resolveText for the key
 * app.behavior.search.rule_name with the fallback Rule name and hands the result to AppText with
 * default-looking arguments. The changed flags and composer.skipping decide whether to redraw or
 * skip the group. Trace start and end both sit inside the drawing branch.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.prinotra.app.ui.components.controls.AppText

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorRuleNameLabel(
    private val resolveText: (String, String) -> String,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C558@27923L73:BehaviorSettingsContent.kt#368moc")
        // Skipping leaves the previously emitted text in place and does not call resolveText.
        if (changed and 0xB == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    key = -1195844186,
                    dirty1 = changed,
                    dirty2 = -1,
                    info = "com.prinotra.app.ui.screens.settings.behavior.BehaviorSettingsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BehaviorSettingsContent.kt:558)",
                )
            }
            val text = resolveText(
                "app.behavior.search.rule_name",
                "Rule name",
            )
            // The null and zero arguments are passed by position, so they depend on AppText's
            // parameter order.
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
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
