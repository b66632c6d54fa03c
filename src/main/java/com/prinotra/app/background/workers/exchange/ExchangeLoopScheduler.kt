package com.prinotra.app.background.workers.exchange

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.prinotra.app.config.DynamicAppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [ExchangeRunnerWorker] as one unique work at the loop interval of [DynamicAppConfig], and
 * sooner (after the expedited outbound cycle) when a new notification was captured.
 */
object ExchangeLoopScheduler {
    const val WORK_NAME = "exchange_runner"
    private const val TAG = "ExchangeLoopScheduler"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * CONFLATED keeps at most one pending signal, so a burst of captures wakes the loop only once,
     * and trySend never has to wait.
     */
    private val captured = Channel<Unit>(Channel.CONFLATED)

    @Volatile
    private var appContext: Context? = null
    private var loopJob: Job? = null

    @Synchronized
    fun start(context: Context) {
        // The context is refreshed even when the loop is already running.
        appContext = context.applicationContext
        // Together with @Synchronized this keeps a single loop alive.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                enqueueRun()
                // Read again on every round, so a config change applies from the next wait.
                val interval = minOf(
                    DynamicAppConfig.outboundLoopIntervalMs,
                    DynamicAppConfig.inboundLoopIntervalMs
                )
                // A capture signal ends the wait early; the expedited cycle then gathers captures
                // that arrive close together into one run.
                if (withTimeoutOrNull(interval) { captured.receive() } != null) {
                    delay(DynamicAppConfig.expeditedOutboundCycleMs)
                }
            }
        }
    }

    fun signalNewNotificationCaptured() {
        captured.trySend(Unit)
    }

    /** KEEP leaves a run that is still queued or running alone, so runs never overlap. */
    private fun enqueueRun() {
        // Before start has set a context there is nothing to enqueue.
        val context = appContext ?: return
        // A failed enqueue is only logged; the loop tries again after the next wait.
        runCatching {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<ExchangeRunnerWorker>().build()
            )
        }.onFailure { Log.w(TAG, "Could not enqueue exchange run", it) }
    }
}
