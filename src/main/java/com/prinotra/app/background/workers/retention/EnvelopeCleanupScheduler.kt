/*
 * Enqueues the envelope cleanup worker as unique periodic work every 30 minutes. The KEEP policy
 * leaves a request that is already enqueued untouched, so repeated calls do not restart its
 * schedule.
 */
package com.prinotra.app.background.workers.retention

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object EnvelopeCleanupScheduler {
    private const val WORK_NAME = "envelope_cleanup"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<EnvelopeCleanupWorker>(30, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
