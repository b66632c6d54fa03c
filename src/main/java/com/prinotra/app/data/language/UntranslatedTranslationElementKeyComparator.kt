/*
 * Orders PendingTranslationElement values by key after lowercasing both keys. Arguments of any
 * other type fail the cast.
 */
package com.prinotra.app.data.language

import java.util.Comparator

class UntranslatedTranslationElementKeyComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((a as PendingTranslationElement).key.lowercase(), (b as PendingTranslationElement).key.lowercase())
}
