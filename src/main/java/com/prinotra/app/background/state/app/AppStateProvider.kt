/*
 * Builds and caches an AppState from the listener setting and three database summaries. getState
 * returns the cached value unless forceRefresh is set, while refreshState always rebuilds and
 * replaces it. The summaries are queried for the current device id, for the current id together
 * with the origin ids, and for the origin ids alone.
 */
package com.prinotra.app.background.state.app

import android.content.Context
import com.prinotra.app.background.listeners.notificationfeed.NotificationFeedAccess
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationSummaryStats
import com.prinotra.app.preferences.DeviceIdProvider

object AppStateProvider {
    /**
     * Volatile makes a newly stored state visible to other threads; when calls overlap, the last
     * one to finish sets the cache.
     */
    @Volatile
    private var cachedState: AppState? = null

    /** Device ids whose rows are counted as coming from Noti-Clean itself. */
    private val NOTI_CLEAN_ORIGIN_DEVICE_IDS = listOf(
        "noti-clean-team",
        "noti-clean-system",
    )

    fun getCachedState(): AppState? = cachedState

    suspend fun getState(context: Context, forceRefresh: Boolean = false): AppState {
        // The first call in a process always queries, because the cache starts as null.
        if (!forceRefresh && cachedState != null) return cachedState!!

        val stats = getStats(context)
        val isListenerEnabled = NotificationFeedAccess.isNotificationListenerEnabled(context)
        return AppState(isListenerEnabled, stats).also { cachedState = it }
    }

    suspend fun refreshState(context: Context): AppState = getState(context, forceRefresh = true)

    private suspend fun getStats(context: Context): InterceptionStats {
        val now = System.currentTimeMillis()
        // Window starts in milliseconds: 3,600,000 is one hour, 86,400,000 one day and 604,800,000
        // seven days, each measured back from the same now.
        val oneHourAgo = now - 3600000
        val oneDayAgo = now - 86400000
        val oneWeekAgo = now - 604800000
        val notificationDao = NotiCleanDatabase.getInstance(context).notificationDao()
        val packageName = context.packageName
        // Reads the stored device id, creating one if none exists.
        val currentDeviceId = DeviceIdProvider(context).getOrCreateDeviceId()

        // The !! throws if the DAO returns null, which propagates out of getState and leaves the
        // cache unchanged.
        val appDevice = notificationDao.getSummaryStatsForDevice(
            packageName,
            currentDeviceId,
            oneHourAgo,
            oneDayAgo,
            oneWeekAgo,
        )!!.toDeviceStats()

        val otherDevices = notificationDao.getSummaryStatsFromOtherDevices(
            packageName,
            currentDeviceId,
            NOTI_CLEAN_ORIGIN_DEVICE_IDS,
            oneHourAgo,
            oneDayAgo,
            oneWeekAgo,
        )!!.toDeviceStats()

        val notiClean = notificationDao.getSummaryStatsFromIncludedDevices(
            packageName,
            NOTI_CLEAN_ORIGIN_DEVICE_IDS,
            oneHourAgo,
            oneDayAgo,
            oneWeekAgo,
        )!!.toDeviceStats()

        return InterceptionStats(
            localDevice = appDevice,
            otherDevices = otherDevices,
            notiClean = notiClean,
        )
    }

    /**
     * Copies the five summary fields one-for-one.
     */
    private fun NotificationSummaryStats.toDeviceStats(): DeviceStats =
        DeviceStats(
            totalCount = totalCount,
            lastHourCount = lastHourCount,
            lastDayCount = lastDayCount,
            lastWeekCount = lastWeekCount,
            lastPostedAt = lastPostedAt,
        )
}
