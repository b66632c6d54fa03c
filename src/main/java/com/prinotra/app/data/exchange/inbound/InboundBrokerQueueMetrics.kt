package com.prinotra.app.data.exchange.inbound

/**
 * 入站队列观测值。
 * - pendingByPriority：poll 返回的 queueStatsByPriority，减去当前轮失败统计后的剩余项。
 *   处理中的条目已从该档扣除，计入 [inFlightPriority] 该档。
 * - inFlightPriority：当前正在处理的 envelope 优先级；无处理中时为 null。
 */
data class InboundBrokerQueueMetrics(
    val pendingByPriority: Map<Int, Int>,
    val inFlightPriority: Int?,
    val received: Int,
    val failed: Int,
)
