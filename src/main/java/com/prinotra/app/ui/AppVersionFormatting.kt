/*
 * Builds the displayed version text: the bare version, or the version and an environment suffix
 * merged through a localized template.
 */
package com.prinotra.app.ui

import com.prinotra.app.ui.localization.formatLocalizedTemplate

internal object AppVersionFormatting {
    fun display(resolveText: ((String, String) -> String)? = null): String {
        val envSuffix = envSuffix()
            ?: return "1.23.597"
        // Built-in template is used when no resolver is passed or it returns null.
        val template =
            resolveText?.invoke(
                "app.settings.about.version.env_template",
                "{version} ({env})",
            ) ?: "{version} ({env})"
        return formatLocalizedTemplate(
            template,
            mapOf(
                "version" to "1.23.597",
                "env" to envSuffix,
            ),
        )
    }

    private fun envSuffix(): String? = null
}
