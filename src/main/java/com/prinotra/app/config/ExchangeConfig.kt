package com.prinotra.app.config

import com.google.gson.annotations.SerializedName

/**
 * Typed view of the exchange configuration.
 *
 * Duration knobs are expressed in ms (Long).
 */
data class ExchangeConfig(
    /**
     * Delay in ms between outbound loop cycles.
     */
    @SerializedName("outbound_loop_interval_ms") val outboundLoopIntervalMs: Long,

    /**
     * Outbound cycle delay in ms used when the outbound loop runs expedited.
     */
    @SerializedName("expedited_outbound_cycle_ms") val expeditedOutboundCycleMs: Long,

    /**
     * Inbound polling loop period in ms.
     */
    @SerializedName("inbound_loop_interval_ms") val inboundLoopIntervalMs: Long,

    /**
     * Messages the client polls per inbound cycle.
     */
    @SerializedName("inbound_batch_size") val inboundBatchSize: Int,

    /**
     * Baseline number of outbound queue rows loaded per cycle. Scaled by the
     * batch-scale steps below.
     */
    @SerializedName("outbound_batch_size") val outboundBatchSize: Int,

    /**
     * Lease in ms during which a sent outbound row is treated as in-flight.
     */
    @SerializedName("outbound_lease_ms") val maxExpectedInFlightMs: Long,

    /**
     * Base delay in ms of the exponential backoff for failed outbound rows.
     */
    @SerializedName("outbound_backoff_base_ms") val outboundBackoffBaseMs: Long,

    /**
     * Upper bound in ms on the exponential-backoff delay above.
     */
    @SerializedName("outbound_backoff_max_ms") val outboundBackoffMaxMs: Long,

    /**
     * Exponent ceiling in the same backoff formula.
     */
    @SerializedName("outbound_backoff_max_exponent") val outboundBackoffMaxExponent: Int,

    /**
     * Scale-tier boundaries (pending counts) and per-step multipliers for the
     * outbound batch size.
     */
    @SerializedName("batch_scale_step_1_max_pending") val batchScaleStep1MaxPending: Int,
    @SerializedName("batch_scale_step_2_max_pending") val batchScaleStep2MaxPending: Int,
    @SerializedName("batch_scale_step_3_max_pending") val batchScaleStep3MaxPending: Int,
    @SerializedName("batch_scale_step_4_max_pending") val batchScaleStep4MaxPending: Int,
    @SerializedName("batch_scale_step_2_multiplier") val batchScaleStep2Multiplier: Double,
    @SerializedName("batch_scale_step_3_multiplier") val batchScaleStep3Multiplier: Double,
    @SerializedName("batch_scale_step_4_multiplier") val batchScaleStep4Multiplier: Double,
    @SerializedName("batch_scale_step_5_multiplier") val batchScaleStep5Multiplier: Double,
)
