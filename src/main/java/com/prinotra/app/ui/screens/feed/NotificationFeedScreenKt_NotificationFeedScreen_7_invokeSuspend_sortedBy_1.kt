/*
 * Sorts Strings case-insensitively by their Locale.ROOT lowercase forms, so "apple" comes before
 * "Banana"; non-String elements fail the cast.
 */
package com.prinotra.app.ui.screens.feed

import java.util.Locale

class `NotificationFeedScreenKt$NotificationFeedScreen$7$invokeSuspend$$inlined$sortedBy$1`<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as String).lowercase(Locale.ROOT), (b as String).lowercase(Locale.ROOT))
    }
}
