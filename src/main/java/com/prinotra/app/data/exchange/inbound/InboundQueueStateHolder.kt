/*
 * Tracks inbound queue progress per network and publishes one merged view through a state flow.
 * onPollBatch replaces a network's snapshot, and markEnvelopeInFlight moves one pending item of a
 * priority into the in-flight slot. markEnvelopeSettled stores new received and failed totals and
 * clears that slot. After each call, pending counts are summed per priority across networks,
 * totals are summed, and the result is emitted. Only one in-flight item is tracked across all
 * networks.
 */
package com.prinotra.app.data.exchange.inbound

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private data class InboundNetworkSnapshot(
    val pendingByPriority: Map<Int, Int>,
    val received: Int,
    val failed: Int,
)

/**
 * 入站轮询进度。
 * 按 **networkId** 保存最近一次 poll / 逐条任务反馈，各 Broker 队列指标**合并**发布。
 * 逐条处理时更新进行中优先级（该网络）。
 */
object InboundQueueStateHolder {
    private val _metrics = MutableStateFlow<InboundBrokerQueueMetrics?>(null)
    val metrics: StateFlow<InboundBrokerQueueMetrics?> = _metrics

    /**
     * Holds the latest snapshot per network id. Entries are replaced but never removed, so the
     * metrics stay non-null after the first call.
     */
    private val snapshotsByNetwork = mutableMapOf<String, InboundNetworkSnapshot>()

    /** 当前正在处理的 (networkId, priority)；无处理中时为 null。 */
    private var inFlight: Pair<String, Int>? = null

    fun onPollBatch(
        networkId: String,
        queueStatsByPriority: Map<Int, Int>,
        failedByPriority: Map<Int, Int>,
        received: Int,
        failed: Int,
    ) {
        // Subtracts this round's failures per priority, floored at zero. For example, stats {1:5,
        // 2:1} with failures {2:3} give {1:5, 2:0}. Priorities missing from the stats are dropped.
        val adjusted = queueStatsByPriority.mapValues { (p, n) ->
            (n - (failedByPriority[p] ?: 0)).coerceAtLeast(0)
        }
        snapshotsByNetwork[networkId] = InboundNetworkSnapshot(
            pendingByPriority = adjusted,
            received = received,
            failed = failed,
        )
        // Keeps the in-flight mark only if it belongs to this network; a mark from another network
        // is cleared.
        if (inFlight?.first != networkId) inFlight = null
        publishMergedMetrics()
    }

    fun markEnvelopeInFlight(networkId: String, priority: Int) {
        val cur = snapshotsByNetwork[networkId] ?: InboundNetworkSnapshot(emptyMap(), 0, 0)
        val next = cur.pendingByPriority.toMutableMap()
        // A missing priority counts as zero, so after the floor below it is stored as 0.
        next[priority] = (next[priority] ?: 0) - 1
        next[priority] = next[priority]!!.coerceAtLeast(0)
        snapshotsByNetwork[networkId] = cur.copy(pendingByPriority = next)
        inFlight = networkId to priority
        publishMergedMetrics()
    }

    fun markEnvelopeSettled(networkId: String, received: Int, failed: Int) {
        val cur = snapshotsByNetwork[networkId] ?: InboundNetworkSnapshot(emptyMap(), 0, 0)
        snapshotsByNetwork[networkId] = cur.copy(received = received, failed = failed)
        if (inFlight?.first == networkId) inFlight = null
        publishMergedMetrics()
    }

    private fun publishMergedMetrics() {
        if (snapshotsByNetwork.isEmpty()) {
            _metrics.value = null
            return
        }
        val mergedPending = mutableMapOf<Int, Int>()
        var sumR = 0
        var sumF = 0
        for (s in snapshotsByNetwork.values) {
            for ((p, n) in s.pendingByPriority) {
                mergedPending[p] = (mergedPending[p] ?: 0) + n
            }
            sumR += s.received
            sumF += s.failed
        }
        _metrics.value = InboundBrokerQueueMetrics(
            pendingByPriority = mergedPending,
            inFlightPriority = inFlight?.second,
            received = sumR,
            failed = sumF,
        )
    }
}
