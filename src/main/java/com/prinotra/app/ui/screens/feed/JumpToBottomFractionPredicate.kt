/*
 * Predicate that treats a scrollbar fraction of 0.999 or more as the bottom being reached.
 */
package com.prinotra.app.ui.screens.feed

internal class JumpToBottomFractionPredicate : suspend (Float) -> Boolean {
    override suspend fun invoke(fraction: Float): Boolean = fraction >= 0.999f
}
