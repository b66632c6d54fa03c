/*
 * Maps each text match mode to a display label by passing a localization key and an English
 * fallback to the caller's resolveText, in a full form and a compact form.
 */
package com.prinotra.app.ui.localization

import com.prinotra.app.data.notifications.rules.TextMatchMode

fun resolveTextMatchModeLabel(
    mode: TextMatchMode,
    resolveText: (String, String) -> String,
): String = when (mode) {
    TextMatchMode.EXACT -> resolveText("app.filter.match.exact", "Matches")
    TextMatchMode.STARTS_WITH -> resolveText("app.filter.match.starts_with", "Starts with")
    TextMatchMode.CONTAINS -> resolveText("app.filter.match.contains", "Contains")
    TextMatchMode.NOT_CONTAINS -> resolveText("app.filter.match.not_contains", "Not contain")
    TextMatchMode.IS_BLANK -> resolveText("app.filter.match.is_blank", "Is empty")
}

/**
 * Compact labels use their own "_short" keys and shorter fallbacks. Neither when has an else
 * branch, so a new enum constant fails to compile until both functions handle it.
 */
fun resolveTextMatchModeLabelCompact(
    mode: TextMatchMode,
    resolveText: (String, String) -> String,
): String = when (mode) {
    TextMatchMode.EXACT -> resolveText("app.filter.match.exact_short", "Match")
    TextMatchMode.STARTS_WITH -> resolveText("app.filter.match.starts_with_short", "Starts")
    TextMatchMode.CONTAINS -> resolveText("app.filter.match.contains_short", "Has")
    TextMatchMode.NOT_CONTAINS -> resolveText("app.filter.match.not_contains_short", "Not")
    TextMatchMode.IS_BLANK -> resolveText("app.filter.match.is_blank_short", "Empty")
}
