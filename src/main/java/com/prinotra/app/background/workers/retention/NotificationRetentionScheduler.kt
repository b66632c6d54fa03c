/*
 * Schedules the retention worker as unique periodic work every 15 minutes. The stored retention
 * days go into the input under the same key the worker reads.
 */
package com.prinotra.app.background.workers.retention

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.prinotra.app.preferences.RetentionPreferenceProvider
import java.util.concurrent.TimeUnit

object NotificationRetentionScheduler {
    private const val WORK_NAME = "notification_retention_cleanup"
    fun schedule(context: Context) {
        val provider = RetentionPreferenceProvider(context)
        val days = provider.getRetentionDays()
        val data = Data.Builder().putLong("retention_days", days).build()
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build()
        val request = PeriodicWorkRequestBuilder<NotificationRetentionWorker>(
            15, TimeUnit.MINUTES
        ).setInputData(data).setConstraints(constraints).build()
        // UPDATE replaces the settings of the existing request in place, so new input data from a
        // changed retention value reaches the next run without cancelling the work.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request
        )
    }

    fun updateRetention(context: Context, days: Long) {
        // The value is saved before rescheduling because schedule reads it back from preferences.
        RetentionPreferenceProvider(context).setRetentionDays(days)
        schedule(context)
    }
}
