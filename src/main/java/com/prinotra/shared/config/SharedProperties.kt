/*
 * Holds fixed settings shared across modules as nested singleton objects: API version rules for
 * the broker and the translator, envelope and support size limits, app loop timings and
 * batch-scaling breakpoints, admin metrics windows, and display metadata for runtime-tunable
 * settings. Broker and Translator follow the same pattern. Their declared versions and
 * API_VERSIONS map are the inputs. The path-prefix and accepted-version lists are computed from
 * those inputs through ApiPathVersion on every read, so no setup call or ordering is needed.
 */
package com.prinotra.shared.config

import com.prinotra.shared.api.ApiPathVersion

object SharedProperties {
    object Api {
        /**
         * Inbound HTTP header carrying the caller's NotiBroker API client version.
         */
        const val CLIENT_VERSION_HEADER = "X-Noti-Api-Version"

        object Broker {
            /** Currently declared broker API version. */
            const val CURRENT_VERSION = "1.0"
            /** Planned target broker API version. */
            const val TARGET_VERSION = "1.0"

            /**
             * The versions this side declares for itself; ACCEPTED_VERSIONS places these first,
             * ahead of the versions expanded from API_VERSIONS.
             */
            val SUPPORTED_VERSIONS: List<String> = listOf(CURRENT_VERSION)

            /**
             * Broker-owned source of truth for accepted API versions.
             *
             * Example:
             * `1 -> [0]` expands to accepted `1.0`.
             */
            val API_VERSIONS: Map<String, List<String>> = mapOf("1" to listOf("0"))

            /**
             * This and the three properties below use custom getters rather than stored values, so
             * each read calls ApiPathVersion again; this prefix follows CURRENT_VERSION alone.
             */
            val PATH_PREFIX: String
                get() = ApiPathVersion.pathPrefixFor(CURRENT_VERSION)

            val SUPPORTED_PATH_PREFIXES: List<String>
                get() = ApiPathVersion.distinctPathPrefixesFor(SUPPORTED_VERSIONS)

            /**
             * Concatenates SUPPORTED_VERSIONS with the map expansion, then distinct() keeps the
             * first occurrence of each; with the 1.0 expansion documented above, ["1.0"] + ["1.0"]
             * collapses to ["1.0"].
             */
            val ACCEPTED_VERSIONS: List<String>
                get() = (SUPPORTED_VERSIONS + ApiPathVersion.versionsFromApiVersionsMap(API_VERSIONS))
                    .distinct()

            /**
             * Derived from ACCEPTED_VERSIONS rather than SUPPORTED_VERSIONS, so it also covers
             * versions expanded from API_VERSIONS, while SUPPORTED_PATH_PREFIXES covers only the
             * declared versions.
             */
            val ACCEPTED_PATH_PREFIXES: List<String>
                get() = ApiPathVersion.distinctPathPrefixesFor(ACCEPTED_VERSIONS)
        }

        /**
         * Same derivation as Broker, but here the declared version 0.1 lies outside the 1.x range
         * listed in API_VERSIONS.
         */
        object Translator {
            /** Currently declared translator API version. */
            const val CURRENT_VERSION = "0.1"
            /** Planned target translator API version. */
            const val TARGET_VERSION = "1.1"

            val SUPPORTED_VERSIONS: List<String> = listOf(CURRENT_VERSION)

            /**
             * Translator-owned source of truth for accepted API versions.
             *
             * Example:
             * `1 -> [0, 1]` expands to accepted `1.0`, `1.1`.
             */
            val API_VERSIONS: Map<String, List<String>> = mapOf("1" to listOf("0", "1"))

            val PATH_PREFIX: String
                get() = ApiPathVersion.pathPrefixFor(CURRENT_VERSION)

            val SUPPORTED_PATH_PREFIXES: List<String>
                get() = ApiPathVersion.distinctPathPrefixesFor(SUPPORTED_VERSIONS)

            /**
             * With the expansion documented above, ["0.1"] + ["1.0", "1.1"] gives ["0.1", "1.0",
             * "1.1"], keeping the declared version first.
             */
            val ACCEPTED_VERSIONS: List<String>
                get() = (SUPPORTED_VERSIONS + ApiPathVersion.versionsFromApiVersionsMap(API_VERSIONS))
                    .distinct()

            val ACCEPTED_PATH_PREFIXES: List<String>
                get() = ApiPathVersion.distinctPathPrefixesFor(ACCEPTED_VERSIONS)
        }
    }

    /**
     * MAX_PAYLOAD_LENGTH evaluates to 64 × 1024 = 65,536, and one chunk carries at most 20 × 1024
     * = 20,480 raw bytes.
     */
    object Envelope {
        /**
         * Maximum length of single-envelope payload fields.
         * Chunked resource transport uses [RESOURCE_CHUNK_MAX_BYTES] per chunk.
         */
        const val MAX_PAYLOAD_LENGTH = 65536

        /** Maximum identifier length. */
        const val MAX_ID_LENGTH = 128

        /**
         * Maximum raw resource bytes per chunk envelope.
         */
        const val RESOURCE_CHUNK_MAX_BYTES = 20 * 1024
    }

    /**
     * Limits for support chat; the attachment cap evaluates to 500 × 1024 = 512,000 bytes per
     * message.
     */
    object Support {
        const val OPERATOR_INBOX_EMAIL = "operator-inbox@mail.example"

        /**
         * Maximum per-message support attachment payload size.
         */
        const val MAX_ATTACHMENT_BYTES = 500 * 1024

        /** Maximum support-chat message text length. */
        const val MAX_MESSAGE_LENGTH = 4000
    }

    /**
     * Compile-time defaults for the inbound and outbound processing loops; DynamicProperties.ALL
     * describes these same settings under lowercase keys.
     */
    object App {
        object Outbound {
            /**
             * A 2,000 ms expedited cycle runs five times as often as the 10,000 ms steady outbound
             * loop interval below.
             */
            const val EXPEDITED_OUTBOUND_CYCLE_MS = 2_000L
            /**
             * Backoff has two separate limits: the delay never exceeds 300,000 ms (five minutes),
             * and OUTBOUND_BACKOFF_MAX_EXPONENT caps the exponent at 6, starting from the 5,000 ms
             * base.
             */
            const val OUTBOUND_BACKOFF_BASE_MS = 5_000L
            const val OUTBOUND_BACKOFF_MAX_EXPONENT = 6
            const val OUTBOUND_BACKOFF_MAX_MS = 300_000L
            const val OUTBOUND_BATCH_SIZE = 5
            /**
             * A 120,000 ms lease is two minutes, twelve times the steady outbound loop interval.
             */
            const val OUTBOUND_LEASE_MS = 120_000L
            const val OUTBOUND_LOOP_INTERVAL_MS = 10_000L
        }

        /**
         * Inbound polls every 5,000 ms, twice as often as the steady outbound loop, with the same
         * batch size of 5.
         */
        object Inbound {
            const val INBOUND_BATCH_SIZE = 5
            const val INBOUND_LOOP_INTERVAL_MS = 5_000L
        }

        /**
         * Queue-depth breakpoints double from 20 up to 160, and the multipliers for steps 2 to 5
         * also roughly double at each step. Step 1 has no multiplier constant. Step 5 has no
         * breakpoint because, as its tip in DynamicProperties states, it covers depths above step
         * 4's 160.
         */
        object Scaling {
            const val BATCH_SCALE_STEP_1_MAX_PENDING = 20
            const val BATCH_SCALE_STEP_2_MAX_PENDING = 40
            const val BATCH_SCALE_STEP_2_MULTIPLIER = 1.33
            const val BATCH_SCALE_STEP_3_MAX_PENDING = 80
            const val BATCH_SCALE_STEP_3_MULTIPLIER = 2.67
            const val BATCH_SCALE_STEP_4_MAX_PENDING = 160
            const val BATCH_SCALE_STEP_4_MULTIPLIER = 5.33
            const val BATCH_SCALE_STEP_5_MULTIPLIER = 10.67
        }

        object DynamicProperties {
            /**
             * Eighteen entries in display order. Seventeen of the keys are the lowercase names of
             * constants in Outbound, Inbound or Scaling. batch_scale_step_1_multiplier has
             * metadata only, and its tip describes it as fixed at 1.0 and read-only.
             */
            val ALL = listOf(
                    DynamicPropertyMeta(
                            key = "outbound_loop_interval_ms",
                            label = "Outbound Loop Interval",
                            tip = "Main steady-state loop interval for outbound processing.",
                    ),
                    DynamicPropertyMeta(
                            key = "expedited_outbound_cycle_ms",
                            label = "Expedited Outbound Cycle",
                            tip = "Faster loop interval used when expedited outbound processing is requested.",
                    ),
                    DynamicPropertyMeta(
                            key = "inbound_loop_interval_ms",
                            label = "Inbound Loop Interval",
                            tip = "Main steady-state loop interval for inbound polling.",
                    ),
                    DynamicPropertyMeta(
                            key = "inbound_batch_size",
                            label = "Inbound Batch Size",
                            tip = "Max inbound envelopes processed per polling tick.",
                    ),
                    DynamicPropertyMeta(
                            key = "outbound_batch_size",
                            label = "Outbound Batch Size",
                            tip = "Max outbound envelopes claimed/published per processing tick.",
                    ),
                    DynamicPropertyMeta(
                            key = "outbound_lease_ms",
                            label = "Outbound Lease",
                            tip = "Maximum expected duration while an outbound envelope is in-flight.",
                    ),
                    DynamicPropertyMeta(
                            key = "outbound_backoff_base_ms",
                            label = "Outbound Backoff Base",
                            tip = "Exponential backoff base delay for failed outbound publish attempts.",
                    ),
                    DynamicPropertyMeta(
                            key = "outbound_backoff_max_ms",
                            label = "Outbound Backoff Max",
                            tip = "Upper cap for exponential backoff delay.",
                    ),
                    DynamicPropertyMeta(
                            key = "outbound_backoff_max_exponent",
                            label = "Outbound Backoff Max Exponent",
                            tip = "Upper exponent cap used in outbound backoff calculation.",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_1_max_pending",
                            label = "Scale Step 1 - Max Pending",
                            tip = "Queue-depth breakpoint for scaling step 1 (no multiplier applied).",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_1_multiplier",
                            label = "Scale Step 1 - Multiplier",
                            tip = "Multiplier for step 1 (always 1.0 - read only).",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_2_max_pending",
                            label = "Scale Step 2 - Max Pending",
                            tip = "Queue-depth breakpoint for scaling step 2.",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_2_multiplier",
                            label = "Scale Step 2 - Multiplier",
                            tip = "Runtime multiplier applied when queue depth reaches scaling step 2.",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_3_max_pending",
                            label = "Scale Step 3 - Max Pending",
                            tip = "Queue-depth breakpoint for scaling step 3.",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_3_multiplier",
                            label = "Scale Step 3 - Multiplier",
                            tip = "Runtime multiplier applied when queue depth reaches scaling step 3.",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_4_max_pending",
                            label = "Scale Step 4 - Max Pending",
                            tip = "Queue-depth breakpoint for scaling step 4.",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_4_multiplier",
                            label = "Scale Step 4 - Multiplier",
                            tip = "Runtime multiplier applied when queue depth reaches scaling step 4.",
                    ),
                    DynamicPropertyMeta(
                            key = "batch_scale_step_5_multiplier",
                            label = "Scale Step 5 - Multiplier",
                            tip = "Runtime multiplier applied when queue depth exceeds step 4 threshold.",
                    ),
            )
        }
    }

    object Admin {
        object Metrics {
            /**
             * At one 60-second quantum, a two-hour depth spans 120 quanta.
             */
            const val DEPTH_HOURS = 2L
            const val METRICS_QUANTUM_SECONDS = 60L
        }
    }

    /**
     * Display metadata for one tunable setting: key is the snake_case identifier, label the short
     * name and tip the help text. It holds no value or bounds.
     */
    data class DynamicPropertyMeta(
            val key: String,
            val label: String,
            val tip: String,
    )
}
