/*
 * Registers one named periodic job that runs ResourceCleanupWorker about every 30 minutes. The
 * KEEP policy leaves an already scheduled job as it is, so repeated calls do not restart its
 * period.
 */
package com.prinotra.app.background.workers.retention

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ResourceCleanupScheduler {
    private const val WORK_NAME = "resource_cleanup"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<ResourceCleanupWorker>(
            30,
            TimeUnit.MINUTES
        ).build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
