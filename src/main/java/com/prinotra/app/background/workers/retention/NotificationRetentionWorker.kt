/*
 * Deletes stored notifications older than the retention period, with the cutoff computed as now
 * minus that many days.
 */
package com.prinotra.app.background.workers.retention

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.RetentionPreferenceProvider
import java.util.concurrent.TimeUnit

class NotificationRetentionWorker(
    appContext: Context, params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        var days = inputData.getLong(KEY_RETENTION_DAYS, 0L)
        // A missing key reads as 0, so zero or negative input falls back to the saved preference.
        if (days <= 0L) days = RetentionPreferenceProvider(applicationContext).getRetentionDays()
        // For 7 days the cutoff is now minus 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)
        val db = NotiCleanDatabase.getInstance(applicationContext)
        db.notificationDao().deleteOlderThan(cutoff)
        return Result.success()
    }
    companion object { const val KEY_RETENTION_DAYS = "retention_days" }
}
