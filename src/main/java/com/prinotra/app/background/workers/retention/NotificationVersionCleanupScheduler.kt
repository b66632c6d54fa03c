/*
 * Registers one named periodic job that runs NotificationVersionCleanupWorker about every 20
 * minutes. Scheduling again while that job exists leaves it untouched, so repeated calls to
 * schedule do not restart its period.
 */
package com.prinotra.app.background.workers.retention

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object NotificationVersionCleanupScheduler {
    private const val WORK_NAME = "notification_version_cleanup"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<NotificationVersionCleanupWorker>(
            20,
            TimeUnit.MINUTES
        ).build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
