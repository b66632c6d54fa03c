package com.prinotra.app.ui.screens.feed

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders strings by their root-locale lowercase form.
class CaseInsensitiveComparator1<T> : Comparator<T> {

    /**
     * Non-String or null arguments throw. Strings that differ only in case compare as 0.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as String).lowercase(),
            (b as String).lowercase()
        )

}
