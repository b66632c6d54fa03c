/*
 * Compares Strings by their Locale.ROOT lowercase forms, so "Zeta" follows "alpha"; every element
 * must be a String.
 */
package com.prinotra.app.ui.screens.feed

import java.util.Locale

class `NotificationFeedScreenKt$NotificationFeedScreen$8$1$invokeSuspend$$inlined$sortedBy$1`<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as String).lowercase(Locale.ROOT), (b as String).lowercase(Locale.ROOT))
    }
}
