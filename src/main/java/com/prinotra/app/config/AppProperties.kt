package com.prinotra.app.config

import com.prinotra.shared.api.ApiPathVersion
import com.prinotra.shared.config.SharedProperties

/**
 * Client-side constants and fallback values for the Noti Android app.
 * Organized by component/domain for easy discovery.
 */
object AppProperties {

    // ===== Broker Server Names and URL - Used by Android only =====

    object Broker {
        // Hostnames used as base URL for broker endpoints.
        val PRIMARY_HOST = "broker.service.example"
        // Fallback host; currently the same as the primary host.
        val FALLBACK_HOST = "broker.service.example"
        // Grace period for an unsupported broker API (calendar days).
        const val BROKER_API_UNSUPPORTED_GRACE_PERIOD_CALENDAR_DAYS = 10
    }

    // ===== Translator Server Names =====

    object Translator {
        /**
         * Identifier the client sends to the translator service.
         */
        const val APPLICATION_CODE = "com.example.client"
        val PRIMARY_HOST = "translator.service.example"
        val FALLBACK_HOST = "translator.service.example"
    }

    // ===== Translator timing =====

    object TranslatorTiming {
        /**
         * One second before a translator request is retried.
         */
        const val RETRY_DELAY_MS = 1_000L
        // Refresh the token this long before it expires
        const val TOKEN_REFRESH_BUFFER_MS = 30_000L
    }

    // ===== Public site pages =====

    object Site {
        /**
         * Has no trailing slash, so the page URLs below join it with "/"; only the download URL
         * trims first.
         */
        val WEBSITE_URL = "https://www.service.example"
        val SUPPORT_PAGE_URL = "$WEBSITE_URL/support.html"
        val SUBSCRIPTIONS_DONATES_PAGE_URL = "$WEBSITE_URL/subscriptions-donates.html"
        /**
         * trimEnd keeps the result at a single slash even if WEBSITE_URL ever ends with "/".
         */
        val DOWNLOAD_PAGE_URL = "${WEBSITE_URL.trimEnd('/')}/download"
    }

    // ===== Broker configuration cache =====

    // Cached broker configuration refresh interval in milliseconds
    const val BROKER_CONFIG_CACHE_TTL_MS = 300_000L // 5 minutes

    // ===== Retention policy =====

    object Retention {
        // Default retention period (when not set in SharedPreferences)
        const val DEFAULT_DAYS = 30L
        // Valid retention options in days
        val VALID_OPTIONS = setOf(1L, 3L, 7L, 14L, 30L)
        // How often cleanup job runs (minutes)
        const val CLEANUP_INTERVAL_MINUTES = 15L
    }

    // ===== Network / HTTP client =====

    object Network {
        // Connection and timeout values for OkHttpClient
        const val HTTP_CONNECT_TIMEOUT_SECONDS = 10L
        /**
         * Read and write timeouts are three times the 10 s connect timeout.
         */
        const val HTTP_READ_TIMEOUT_SECONDS = 30L
        const val HTTP_WRITE_TIMEOUT_SECONDS = 30L
    }

    // ===== Notification capture and UI refresh =====

    object Notifications {
        // Window in which repeated posted notifications are treated as duplicates (milliseconds).
        const val POSTED_DEDUP_WINDOW_MS = 1000L
        // Minimum interval between custom status row updates.
        const val STATUS_MIN_REFRESH_INTERVAL_MS = 3000L
    }

    // ===== Bulk Envelope Cleanup =====

    object EnvelopeCleanup {
        // How often envelopes/resources cleanup alarm runs (minutes)
        const val INTERVAL_MINUTES = 30L

        // Cleanup is network-aware: envelopes from non-current networks are deleted.
        // Number of days to keep envelopes from the current network before deleting
        const val CURRENT_NETWORK_TTL_DAYS = 2L

        // Number of days to keep envelopes from non-current networks before deleting
        const val NON_CURRENT_NETWORK_TTL_DAYS = 1L

        // Max items to process per cleanup run
        const val BATCH_SIZE = 500
    }

    // ===== Developers mode =====

    object DevelopersMode {
        // Tap-sequence reset timeout.
        const val TAP_SEQUENCE_RESET_MS = 3_000L
    }

    // ===== UI timings =====

    object Ui {
        // Long-press threshold for exclude function (milliseconds)
        const val LONG_PRESS_MS = 1_000

        // Translation progress display
        const val MIN_TRANSLATION_PROGRESS_MS = 500L

        // Confirmation dialog countdown duration
        const val CONFIRMATION_COUNTDOWN_SECONDS = 8

        // Debug dialog network ID tap window and undo countdown
        const val DEBUG_NETWORK_ID_TAP_WINDOW_MS = CONFIRMATION_COUNTDOWN_SECONDS * 500L
        /**
         * Tied to the confirmation countdown, so the undo countdown always lasts as long as other
         * confirmation dialogs (8 seconds).
         */
        const val DEBUG_NETWORK_ID_UNDO_SECONDS = CONFIRMATION_COUNTDOWN_SECONDS

        // Scroll controls (up/down FABs) auto-hide timeout (milliseconds)
        const val SCROLL_CONTROLS_VISIBLE_MS = 10_000L

        // Scroll FAB nudge duration (milliseconds)
        const val SCROLL_FAB_NUDGE_MS = 2_500L

        // Floating refresh FAB stabilization delay when opening/returning to Home.
        const val FAB_STABILIZE_MS = SCROLL_CONTROLS_VISIBLE_MS / 100

        // Inline action menu outside-tap dismiss grace to ignore the immediate reopen
        // tap that belongs to the same "..." button interaction.
        const val INLINE_ACTION_MENU_DISMISS_GRACE_MS = 300L

        // Contextual coach hint visibility and restore timings
        const val CONTEXT_HINT_VISIBLE_MS = 3_000L
        /**
         * Nine times the visible time: a hint that is shown for 3 s stays hidden for 27 s before
         * it can come back.
         */
        const val CONTEXT_HINT_HIDDEN_MS = CONTEXT_HINT_VISIBLE_MS * 9L

        // Duration for showing a scrolled message row highlight (milliseconds)
        const val HIGHLIGHT_VISIBLE_MS = SCROLL_CONTROLS_VISIBLE_MS

        // Swap card animation duration parameters (milliseconds)
        const val SWAP_ANIMATION_MS = 320 // Total swap animation duration (delete + insert)
        /**
         * 320 × 0.5625 = 180.0, so the settle time stays at 180 ms only while the swap duration is
         * 320; changing SWAP_ANIMATION_MS rescales it and toInt() truncates any fraction.
         */
        const val SWIPE_SETTLE_ANIMATION_MS = (SWAP_ANIMATION_MS * 0.5625).toInt() // 180ms - spring settle time after user swipe

        // Tips visibility duration (milliseconds)
        const val TIP_VISIBLE_MS = 3_000L

        // Long-press threshold for drag-reorder handles in Settings lists (milliseconds)
        const val REORDER_LONG_PRESS_MS = 400L

        // Prevent accidental back-dismiss while code scanner opens from camera permission callback.
        const val SCANNER_BACK_GUARD_MS = 1_200L
    }

    // ===== Home refresh and polling timings =====

    object Home {
        // Rate-limits stats refresh callbacks in immediate UI state updates.
        const val STATS_REFRESH_DEBOUNCE_MS = 700L

        // Listener polling interval (milliseconds)
        const val LISTENER_POLL_MS = 500L

        // Home workflow refresh interval (milliseconds)
        const val WORKFLOW_REFRESH_MS = 30_000L

        // Fallback stats polling to avoid cross-DB invalidation misses.
        const val STATS_PERIODIC_REFRESH_MS = 30_000L
    }

    // ===== Feed/list UI timings =====

    object Feed {
        // Rate-limit feed list updates while room invalidation bursts are happening.
        const val UPDATE_DEBOUNCE_MS = 50L * Notifications.STATUS_MIN_REFRESH_INTERVAL_MS / 600L  // 250ms
    }

    // ===== Shared component configurations =====

    object Shared {
        /**
         * The Shared group holds values for the shared networking and scheduling code.
         */
        object Api {
            object Broker {
                @Suppress("ConstPropertyName")
                const val TARGET_VERSION = "1.0"
                /**
                 * A getter, not a stored value, so the prefix is worked out from TARGET_VERSION on
                 * each read.
                 */
                val PATH_PREFIX get() = ApiPathVersion.pathPrefixFor(TARGET_VERSION)
            }

            object Translator {
                @Suppress("ConstPropertyName")
                const val TARGET_VERSION = "1.1"
                /**
                 * The translator targets a different API version from the broker, so its prefix is
                 * worked out on its own.
                 */
                val PATH_PREFIX get() = ApiPathVersion.pathPrefixFor(TARGET_VERSION)
            }

            /**
             * Header name that carries the client API version; it is a const, so any change alters
             * every request that uses it.
             */
            const val CLIENT_VERSION_HEADER = "X-Noti-Api-Version"
        }

        /**
         * Inbound batch limits.
         */
        object Inbound {
            /**
             * Inbound works in batches of 5 every 5 s; outbound uses the same batch size but runs
             * half as often.
             */
            const val INBOUND_SIZE = 5
            const val INBOUND_INTERVAL_MS = 5_000L
        }

        /**
         * Outbound batching, cycle timing and retry backoff limits.
         */
        object Outbound {
            const val OUTBOUND_SIZE = 5
            const val OUTBOUND_INTERVAL_MS = 10_000L
            /**
             * Expedited cycle (2 s) runs five times as often as the normal outbound interval (10
             * s).
             */
            const val EXPEDITED_OUTBOUND_CYCLE_MS = 2_000L
            /**
             * Upper bound on how long one outbound item is expected to stay in flight (2 minutes).
             */
            const val MAX_EXPECTED_IN_FLIGHT_MS = 120_000L
            const val BACKOFF_BASE_MS = 5_000L
            /**
             * Exponent cap for the backoff: with a 5 s base, 5 s × 2^6 = 320 s is the most it
             * could reach, and BACKOFF_MAX_MS then clips that to 300 s.
             */
            const val BACKOFF_MAX_EXPONENT = 6
            const val BACKOFF_MAX_MS = 300_000L
        }

        /**
         * Pending-count thresholds, each paired with the multiplier used up to that count.
         */
        object Scaling {
            const val STEP_1_MAX_PENDING = 20
            const val STEP_2_MAX_PENDING = 40
            /**
             * Each multiplier is about double the previous one (1.33, 2.67, 5.33, 10.67), which
             * follows the pending thresholds doubling from 20 to 160.
             */
            const val STEP_2_MULTIPLIER = 1.33
            const val STEP_3_MAX_PENDING = 80
            const val STEP_3_MULTIPLIER = 2.67
            const val STEP_4_MAX_PENDING = 160
            const val STEP_4_MULTIPLIER = 5.33
            /**
             * Step 5 has no pending cap; it covers every count above STEP_4_MAX_PENDING.
             */
            const val STEP_5_MULTIPLIER = 10.67
        }

        object DynamicProperties {
            /**
             * Points to the shared list, so the app and the shared module always read the same set
             * of dynamic properties.
             */
            val ALL = SharedProperties.App.DynamicProperties.ALL
        }
    }

    // ===== Support screenshot attachment sanitization =====

    object Support {
        /**
         * 500 KiB = 512,000 bytes.
         */
        const val MAX_ATTACHMENT_BYTES = 500 * 1024
        /**
         * Attachments are bounded to between 480 and 1280 px on the side these limits apply to.
         */
        const val MAX_ATTACHMENT_DIMENSION_PX = 1280
        const val MIN_ATTACHMENT_DIMENSION_PX = 480
    }

    // ===== Background cleanup workers =====

    object Cleanup {
        // Resource cleanup interval: deletes unused resources when no referenceCount exists
        const val RESOURCE_UNUSED_INTERVAL_MINUTES = 30L

        // Resource TTL for unused resources cleanup
        // When referenceCount doesn't exist or is 0, the resource becomes a candidate for cleanup
        // after this TTL period.
        const val RESOURCE_UNUSED_TTL_DAYS = 30L

        // Obsolete versions cleanup interval: deletes obsolete card versions without retained referenceCount
        const val OBSOLETE_VERSIONS_INTERVAL_MINUTES = 20L

        // Batch size for workers
        const val RESOURCE_UNUSED_BATCH_SIZE = 200
        /**
         * Same batch size as the unused-resource worker.
         */
        const val OBSOLETE_VERSIONS_BATCH_SIZE = 200

        // High-frequency duplicate detection: minimum number of times a message
        // is seen in the debounce window to count as high-frequency.
        const val HIGH_FREQUENCY_DUPLICATE_MIN_COUNT = 3

        // Debounce rate multipliers (x1 / x2 / x4 of base window).
        const val DEBOUNCE_RATE_MULTIPLIER_X1 = 1
        const val DEBOUNCE_RATE_MULTIPLIER_X2 = 2
        const val DEBOUNCE_RATE_MULTIPLIER_X4 = 4

        // Debounce window multipliers – effective debounce window = base × multiplier.
        const val DEBOUNCE_WINDOW_MULTIPLIER_X1 = DEBOUNCE_RATE_MULTIPLIER_X1.toLong()
        /**
         * Window multipliers reuse the rate multipliers, so the two sets can never disagree;
         * toLong() lets them multiply Long millisecond windows without conversion.
         */
        const val DEBOUNCE_WINDOW_MULTIPLIER_X2 = DEBOUNCE_RATE_MULTIPLIER_X2.toLong()
        const val DEBOUNCE_WINDOW_MULTIPLIER_X4 = DEBOUNCE_RATE_MULTIPLIER_X4.toLong()
    }

    // ===== Envelope size limits =====
    // Prevents oversized envelopes from causing processing issues.

    object EnvelopeParams {
        /**
         * 64 KiB = 65,536; a payload holds just over three full 20 KiB resource chunks.
         */
        const val MAX_PAYLOAD_LENGTH = 64 * 1024        // 64 KB maximum for an entire payload
        const val RESOURCE_CHUNK_MAX_BYTES = 20 * 1024  // 20 KB maximum per resource chunk
        const val MAX_ERROR_LENGTH = 512                 // Maximum length of error messages
        /**
         * Applies to envelope and card identifiers received from outside.
         */
        const val MAX_ENVELOPE_ID_LENGTH = 128           // Defensive cap for inbound envelope/card identifiers
    }
}
