@file:JvmName("AvailableLanguageKt")

package com.prinotra.app.data.language

import kotlin.comparisons.compareBy

// Languages without a priority sort after all prioritized ones.
fun AvailableLanguage.sortRank(): Int = priority ?: Int.MAX_VALUE

/**
 * Orders by priority, then case-insensitive display name, then code, so names differing only in
 * case still sort deterministically.
 */
fun compareAvailableLanguagesByPriority() =
    compareBy<AvailableLanguage> { it.sortRank() }
        .thenBy { it.displayName.lowercase() }
        .thenBy { it.code }
