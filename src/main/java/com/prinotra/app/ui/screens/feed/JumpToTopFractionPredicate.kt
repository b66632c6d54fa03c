/*
 * Predicate that treats a scrollbar fraction of 0.001 or less as the top being reached.
 */
package com.prinotra.app.ui.screens.feed

internal class JumpToTopFractionPredicate : suspend (Float) -> Boolean {
    override suspend fun invoke(fraction: Float): Boolean = fraction <= 0.001f
}
