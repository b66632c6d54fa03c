/*
 * Holds the exchange workflow's batch sizes, loop intervals, backoff limits and pending-count
 * scaling tiers. These start from built-in defaults and are overwritten from a broker config at
 * most once per 300000 ms. Writes go through updateFromBrokerConfigIfAllowed under a mutex, while
 * reads use the volatile fields without locking, so a reader may see a mix of old and new values
 * during an update. The two batch-size calculators map a pending count onto five tiers, and
 * snapshot copies every value plus refresh timing into a WorkflowPropertiesSnapshot.
 */
package com.prinotra.app.config

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.roundToInt

internal object DynamicAppConfig {
    private val mutex = Mutex()

    /**
     * Zero means no config has been applied yet. For a wall-clock now, the first update therefore
     * passes the window check.
     */
    @Volatile
    private var lastConfigUpdate: Long = 0L

    @Volatile
    var outboundBatchSize: Int = 5

    @Volatile
    var inboundBatchSize: Int = 5

    @Volatile
    var outboundLoopIntervalMs: Long = 10000L

    @Volatile
    var expeditedOutboundCycleMs: Long = 2000L

    @Volatile
    var inboundLoopIntervalMs: Long = 5000L

    @Volatile
    var maxExpectedInFlightMs: Long = 120000L

    @Volatile
    var outboundBackoffBaseMs: Long = 5000L

    @Volatile
    var outboundBackoffMaxMs: Long = 300000L

    @Volatile
    var outboundBackoffMaxExponent: Int = 6

    /**
     * These are inclusive upper bounds of the first four pending-count tiers. The calculators test
     * them in order, so each bound is expected to exceed the one before it.
     */
    @Volatile
    var batchScaleStep1MaxPending: Int = 20

    @Volatile
    var batchScaleStep2MaxPending: Int = 40

    @Volatile
    var batchScaleStep3MaxPending: Int = 80

    @Volatile
    var batchScaleStep4MaxPending: Int = 160

    /**
     * These multipliers scale the base batch size for tiers 2 to 5, while tier 1 uses the base
     * size unchanged. With a base of 5, the defaults give 5 × 1.33 = 6.65 → 7, then 13, 27 and 53.
     */
    @Volatile
    var batchScaleStep2Multiplier: Double = 1.33

    @Volatile
    var batchScaleStep3Multiplier: Double = 2.67

    @Volatile
    var batchScaleStep4Multiplier: Double = 5.33

    @Volatile
    var batchScaleStep5Multiplier: Double = 10.67

    // Applies the broker config at most once per 5-minute window.
    suspend fun updateFromBrokerConfigIfAllowed(
        config: BrokerConfigResponse,
        now: Long,
    ): Boolean {
        // Checking and applying inside one lock keeps two concurrent callers from both passing the
        // window check.
        return mutex.withLock {
            // A call within 300000 ms of the last applied update returns false and changes
            // nothing. A now earlier than the stored stamp gives a negative difference and is
            // rejected too.
            if (now - lastConfigUpdate < 300000L) {
                return@withLock false
            }

            // Values are copied with no range checks, so zero or negative numbers from the broker
            // are taken as given.
            outboundBatchSize = config.exchange.outboundBatchSize
            inboundBatchSize = config.exchange.inboundBatchSize
            outboundLoopIntervalMs = config.exchange.outboundLoopIntervalMs
            expeditedOutboundCycleMs = config.exchange.expeditedOutboundCycleMs
            inboundLoopIntervalMs = config.exchange.inboundLoopIntervalMs
            maxExpectedInFlightMs = config.exchange.maxExpectedInFlightMs
            outboundBackoffBaseMs = config.exchange.outboundBackoffBaseMs
            outboundBackoffMaxMs = config.exchange.outboundBackoffMaxMs
            outboundBackoffMaxExponent = config.exchange.outboundBackoffMaxExponent
            batchScaleStep1MaxPending = config.exchange.batchScaleStep1MaxPending
            batchScaleStep2MaxPending = config.exchange.batchScaleStep2MaxPending
            batchScaleStep3MaxPending = config.exchange.batchScaleStep3MaxPending
            batchScaleStep4MaxPending = config.exchange.batchScaleStep4MaxPending
            batchScaleStep2Multiplier = config.exchange.batchScaleStep2Multiplier
            batchScaleStep3Multiplier = config.exchange.batchScaleStep3Multiplier
            batchScaleStep4Multiplier = config.exchange.batchScaleStep4Multiplier
            batchScaleStep5Multiplier = config.exchange.batchScaleStep5Multiplier
            // The stamp is set after all fields are written, so the window starts from a complete
            // update.
            lastConfigUpdate = now

            true
        }
    }

    /**
     * For example, with defaults 30 pending is above 20 but within 40, so the result is 5 × 1.33
     * rounded to 7. A count of 200 passes 160 and lands in the fifth tier, giving 53.
     */
    fun calculateInboundBatchSize(pendingCount: Int): Int {
        return when {
            pendingCount <= batchScaleStep1MaxPending -> inboundBatchSize
            pendingCount <= batchScaleStep2MaxPending ->
                (inboundBatchSize * batchScaleStep2Multiplier).roundToInt()
            pendingCount <= batchScaleStep3MaxPending ->
                (inboundBatchSize * batchScaleStep3Multiplier).roundToInt()
            pendingCount <= batchScaleStep4MaxPending ->
                (inboundBatchSize * batchScaleStep4Multiplier).roundToInt()
            else -> (inboundBatchSize * batchScaleStep5Multiplier).roundToInt()
        }
    }

    /**
     * Uses the same tiers and multipliers as the inbound variant, applied to outboundBatchSize.
     */
    fun calculateOutboundBatchSize(pendingCount: Int): Int {
        return when {
            pendingCount <= batchScaleStep1MaxPending -> outboundBatchSize
            pendingCount <= batchScaleStep2MaxPending ->
                (outboundBatchSize * batchScaleStep2Multiplier).roundToInt()
            pendingCount <= batchScaleStep3MaxPending ->
                (outboundBatchSize * batchScaleStep3Multiplier).roundToInt()
            pendingCount <= batchScaleStep4MaxPending ->
                (outboundBatchSize * batchScaleStep4Multiplier).roundToInt()
            else -> (outboundBatchSize * batchScaleStep5Multiplier).roundToInt()
        }
    }

    /**
     * The now parameter only affects isCacheExpired.
     */
    fun snapshot(now: Long = System.currentTimeMillis()): WorkflowPropertiesSnapshot {
        // A zero stamp is reported as null, which leaves cacheExpiresAt null and marks the cache
        // as expired.
        val updatedAt = lastConfigUpdate.takeIf { it > 0L }
        val freshnessWindowMs = 300000L
        val refreshEligibleAt = updatedAt?.plus(freshnessWindowMs)
        // This matches the update gate. An update at 1000000 becomes eligible at 1300000, and a
        // now of 1300000 counts as expired because the gate rejects only differences under 300000.
        val canRefreshNow = updatedAt == null || now >= updatedAt + freshnessWindowMs

        return WorkflowPropertiesSnapshot(
            outboundBatchSize = outboundBatchSize,
            inboundBatchSize = inboundBatchSize,
            outboundLoopIntervalMs = outboundLoopIntervalMs,
            expeditedOutboundCycleMs = expeditedOutboundCycleMs,
            inboundLoopIntervalMs = inboundLoopIntervalMs,
            maxExpectedInFlightMs = maxExpectedInFlightMs,
            outboundBackoffBaseMs = outboundBackoffBaseMs,
            outboundBackoffMaxMs = outboundBackoffMaxMs,
            outboundBackoffMaxExponent = outboundBackoffMaxExponent,
            batchScaleStep1MaxPending = batchScaleStep1MaxPending,
            batchScaleStep2MaxPending = batchScaleStep2MaxPending,
            batchScaleStep3MaxPending = batchScaleStep3MaxPending,
            batchScaleStep4MaxPending = batchScaleStep4MaxPending,
            batchScaleStep2Multiplier = batchScaleStep2Multiplier,
            batchScaleStep3Multiplier = batchScaleStep3Multiplier,
            batchScaleStep4Multiplier = batchScaleStep4Multiplier,
            batchScaleStep5Multiplier = batchScaleStep5Multiplier,
            lastUpdatedAt = updatedAt,
            cacheExpiresAt = refreshEligibleAt,
            isCacheExpired = canRefreshNow
        )
    }
}
