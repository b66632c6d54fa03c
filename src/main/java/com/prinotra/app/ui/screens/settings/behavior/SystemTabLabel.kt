package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

/**
 * Label slot for the "System" filter tab, with "System" as the fallback text.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class SystemTabLabel(private val resolveText: (String, String) -> String) {

    /**
     * The first argument is the lookup key and the second is the text shown when that key resolves
     * to nothing.
     */
    @Composable
    fun Label() {
        AppText(text = resolveText("app.filter.tab.system", "System"))
    }
}
