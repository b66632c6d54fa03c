/*
 * Fills brace-delimited placeholders in a template, first by matching replacement keys by name. If
 * nothing changed, or placeholders remain, it fills them by position using the map's value order
 * instead.
 */
package com.prinotra.app.ui.localization

fun formatLocalizedTemplate(
    template: String,
    replacements: Map<String, String>,
): String {
    // An empty template or an empty map returns the template unchanged.
    if (template.isEmpty()) return template
    if (replacements.isEmpty()) return template
    var rendered = template
    replacements.forEach { (key, value) ->
        rendered = rendered.replace("{$key}", value)
    }
    // Nothing was replaced by name, or placeholders remain: fall back to positional replacement.
    val needsPositionalFallback = rendered == template || PLACEHOLDER_REGEX.containsMatchIn(rendered)
    return if (needsPositionalFallback) {
        // Placeholders come from the original template, in order. For example, "{a} {b}" with
        // label then value puts the label first.
        val placeholders = PLACEHOLDER_REGEX.findAll(template).map { it.value }.toList()
        if (placeholders.isNotEmpty()) {
            val values = replacements.values.toList()
            // When the counts differ, the partially named result is returned with its leftover
            // placeholders.
            if (placeholders.size == values.size) {
                var positional = template
                placeholders.forEachIndexed { index, placeholder ->
                    positional = positional.replaceFirst(placeholder, values[index])
                }
                return positional
            }
        }
        rendered
    } else {
        rendered
    }
}

/**
 * Matches braces that enclose at least one character other than a brace.
 */
private val PLACEHOLDER_REGEX = Regex("\\{([^{}]+)\\}")
