package com.prinotra.app.config

/**
 * Snapshot of the currently effective workflow properties.
 */
data class WorkflowPropertiesSnapshot(
    val outboundBatchSize: Int,
    val inboundBatchSize: Int,
    val outboundLoopIntervalMs: Long,
    val expeditedOutboundCycleMs: Long,
    val inboundLoopIntervalMs: Long,
    val maxExpectedInFlightMs: Long,
    val outboundBackoffBaseMs: Long,
    val outboundBackoffMaxMs: Long,
    val outboundBackoffMaxExponent: Int,
    val batchScaleStep1MaxPending: Int,
    val batchScaleStep2MaxPending: Int,
    val batchScaleStep3MaxPending: Int,
    val batchScaleStep4MaxPending: Int,
    val batchScaleStep2Multiplier: Double,
    val batchScaleStep3Multiplier: Double,
    val batchScaleStep4Multiplier: Double,
    val batchScaleStep5Multiplier: Double,
    val lastUpdatedAt: Long?,
    val cacheExpiresAt: Long?,
    val isCacheExpired: Boolean,
)
