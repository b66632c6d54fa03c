/*
 * Runs one exchange tick: it refreshes broker config when the cache allows, then processes the
 * outbound queue and polls inbound unless sync is blocked. Config errors are caught on their own
 * and only logged, so the tick still runs. A processor failure makes WorkManager retry the job.
 */
package com.prinotra.app.background.workers.exchange

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinotra.app.config.BrokerConfigCache
import com.prinotra.app.config.BrokerConfigFetcher
import com.prinotra.app.config.DynamicAppConfig
import com.prinotra.app.data.exchange.inbound.InboundPollingProcessor
import com.prinotra.app.data.exchange.outbound.OutboundQueueProcessor
import com.prinotra.app.data.exchange.shared.BrokerApiVersionHolder

class ExchangeRunnerWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val INPUT_FORCE_RETRY_FAILED_NOW = "forceRetryFailedNow"
    }

    override suspend fun doWork(): Result {
        // Callers can set this input flag to make the outbound processor retry failed items at
        // once; it defaults to false.
        val forceRetry = inputData.getBoolean(INPUT_FORCE_RETRY_FAILED_NOW, false)
        val now = System.currentTimeMillis()
        try {
            // 5 * 60_000L is 300,000 ms, or five minutes; the same timestamp is used for the cache
            // and config updates.
            if (BrokerConfigCache.shouldFetchNewConfig(now, 5 * 60_000L)) {
                BrokerConfigFetcher.fetchConfigOrNull()?.let { res ->
                    BrokerConfigCache.update(res, now)
                    val updated = DynamicAppConfig.updateFromBrokerConfigIfAllowed(res, now)
                    if (updated) {
                        Log.i(
                            "ExchangeRunnerWorker",
                            "Broker config updated, processes will use new parameters."
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            Log.w("ExchangeRunnerWorker", "Failed to fetch/update broker config", t)
        }

        try {
            if (BrokerApiVersionHolder.isSyncBlocked) return Result.success()
            // Outbound runs before inbound, so an exception in outbound skips inbound for this
            // run.
            OutboundQueueProcessor(applicationContext).processTick(forceRetryFailedNow = forceRetry)
            InboundPollingProcessor(applicationContext).processTick()
        } catch (t: Throwable) {
            Log.e("ExchangeRunnerWorker", "Exchange tick failed", t)
            return Result.retry()
        }
        return Result.success()
    }
}
