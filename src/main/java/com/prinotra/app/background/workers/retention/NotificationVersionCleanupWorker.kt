/*
 * Runs as a WorkManager job in three steps: it resets the stored debounce rates, rates each
 * candidate notification by how closely its duplicates arrive, and deletes one batch of obsolete
 * versions. resolveDebounceRate compares the average gap between duplicates with a time unit taken
 * from the outbound loop interval divided by the outbound batch size.
 */
package com.prinotra.app.background.workers.retention

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinotra.app.config.DynamicAppConfig
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase

// Periodic worker that recomputes debounce rates for repeated notifications and prunes obsolete versions.
class NotificationVersionCleanupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val dao = NotiCleanDatabase.getInstance(applicationContext).notificationDao()
        // The multiplier and the minimum duplicate count are both 3, so a stored rate is 12, 6 or
        // 3.
        val minRate = 3.coerceAtLeast(1)
        // Resetting before recomputing means a notification that is not given a new rate keeps the
        // reset value instead of an older rate.
        dao.resetLatestDebounceRates()
        val candidates = dao.listLatestDebounceCandidates()
        candidates.forEach { candidate ->
            val rate = resolveDebounceRate(
                duplicateCount = candidate.duplicateCount,
                spanMs = candidate.spanMs,
                minRate = minRate
            )
            // A result of 1 is never written, so only rates above 1 are stored.
            if (rate > 1) {
                dao.setNotificationDebounceRate(candidate.notificationId, rate)
            }
        }
        dao.deleteObsoleteVersionsBatch(200)
        return Result.success()
    }

    // Shorter average gaps between duplicates (relative to the outbound per-item interval) yield higher rates.
    private fun resolveDebounceRate(duplicateCount: Int, spanMs: Long, minRate: Int): Int {
        if (duplicateCount < minRate || duplicateCount <= 1) return 1
        // Example: 5 duplicates over 400 ms give 400 / 4 = 100 ms. With a 1000 ms interval and a
        // batch size of 10 the unit is 100 ms, so the rate is 4 * 3 = 12.
        val avgIntervalMs = spanMs.coerceAtLeast(0L) / (duplicateCount - 1).coerceAtLeast(1)
        val rateMultiplier = minRate.coerceAtLeast(1)
        val thresholdX = 1L.coerceAtLeast(1L)
        val thresholdY = 2L.coerceAtLeast(thresholdX)
        val thresholdZ = 4L.coerceAtLeast(thresholdY)
        val rate4 = 1.coerceAtLeast(1)
        val rate5 = 2.coerceAtLeast(rate4)
        val rate6 = 4.coerceAtLeast(rate5)
        val batchIntervalMs = DynamicAppConfig.outboundLoopIntervalMs.coerceAtLeast(1L)
        val batchSize = DynamicAppConfig.outboundBatchSize.coerceAtLeast(1)
        // This is integer division, so a batch size larger than the interval makes the unit 0, and
        // then only a zero average gap matches.
        val thresholdUnitMs = batchIntervalMs / batchSize
        return when {
            avgIntervalMs <= thresholdX * thresholdUnitMs -> rate6 * rateMultiplier
            avgIntervalMs <= thresholdY * thresholdUnitMs -> rate5 * rateMultiplier
            avgIntervalMs <= thresholdZ * thresholdUnitMs -> rate4 * rateMultiplier
            else -> 1
        }
    }
}
