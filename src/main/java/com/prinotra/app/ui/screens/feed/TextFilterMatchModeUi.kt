/*
 * Builds the text match modes a feed filter offers: CONTAINS and NOT_CONTAINS always appear, the
 * other three depend on flags.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

fun availableFeedTextMatchModes(
    allowExact: Boolean,
    allowStartsWith: Boolean,
    allowIsBlank: Boolean,
): List<TextMatchMode> =
    buildList {
        if (allowExact) {
            add(TextMatchMode.EXACT)
        }
        if (allowStartsWith) {
            add(TextMatchMode.STARTS_WITH)
        }
        add(TextMatchMode.CONTAINS)
        add(TextMatchMode.NOT_CONTAINS)
        if (allowIsBlank) {
            add(TextMatchMode.IS_BLANK)
        }
    }

/**
 * With AND clauses all three flags are false, so only CONTAINS and NOT_CONTAINS are offered.
 */
fun andJoinedTextMatchModeAllowances(hasAndClauses: Boolean): Triple<Boolean, Boolean, Boolean> =
    Triple(
        !hasAndClauses,
        !hasAndClauses,
        !hasAndClauses,
    )
