/*
 * Deletes old outbound and inbound notification entries, with age limits that depend on whether
 * each entry belongs to the current network. It then removes entries stored in the unlinked state
 * and always reports success.
 */
package com.prinotra.app.background.workers.retention

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import java.util.concurrent.TimeUnit

class EnvelopeCleanupWorker(
    appContext: Context, params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val creds = NetworkCredentialsRepository(applicationContext)
        // With no current network the id becomes an empty string, which is still passed to every
        // filter below.
        val currentId = creds.getCurrentNetworkId().orEmpty()
        val dao = NotiCleanDatabase.getInstance(applicationContext).notificationDao()

        // Non-current networks: remove outbound/inbound entries older than 1 day
        val dayAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        dao.deleteStaleNonCurrentOutboundBatch(currentId, dayAgo, 500)
        dao.deleteStaleNonCurrentInboundBatch(currentId, dayAgo, 500)

        // Current network: remove stale outbound/inbound entries older than 2 days
        val twoDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)
        dao.deleteStaleCurrentOutboundBatch(currentId, twoDaysAgo, 500)
        dao.deleteStaleCurrentInboundBatch(currentId, twoDaysAgo, 500)

        // Unlinked-state entries
        dao.deleteUnlinkedOutbound()
        dao.deleteUnlinkedInbound()

        return Result.success()
    }
}
