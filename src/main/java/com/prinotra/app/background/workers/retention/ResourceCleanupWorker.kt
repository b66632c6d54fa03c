/*
 * On each periodic run, it asks the DAO to delete resources it treats as obsolete relative to a
 * cutoff 30 days before now. It reports success whenever that delete returns.
 */
package com.prinotra.app.background.workers.retention

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import java.util.concurrent.TimeUnit

class ResourceCleanupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val thresholdMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)

        val dao = NotiCleanDatabase.getInstance(applicationContext).notificationDao()
        // Each run makes a single call with a batch size of 200.
        dao.deleteObsoleteResourcesBatch(cutoff = thresholdMs, batchSize = 200)

        return Result.success()
    }
}
