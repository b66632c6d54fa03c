/*
 * Receives scroll positions as index and offset pairs and passes them to the callback at most once
 * per 200 ms. The time of the last pass is kept in a shared LongRef.
 */
package com.prinotra.app.ui.screens.feed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class FeedListView8_1_2(
    private val lastSavedAt: Ref.LongRef,
    private val onScrollPositionChanged: (Int, Int) -> Unit
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val index = value.component1()
        val offset = value.component2()
        val now = System.currentTimeMillis()
        // Positions that arrive within 200 ms of the last pass are dropped, not queued. For
        // example, after a pass at 1000, an emit at 1150 is skipped and an emit at 1200 goes
        // through.
        if (now - lastSavedAt.element >= 200L) {
            onScrollPositionChanged.invoke(index, offset)
            lastSavedAt.element = now
        }
        return Unit
    }
}
