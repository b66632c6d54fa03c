/*
 * Keeps an in-memory notification feed built from three database flows: the base feed list,
 * per-notification envelope summaries, and a resource count whose value is ignored but whose
 * emissions rerun the merge. Each combined emission is debounced, overlaid with its envelope
 * summary, then given app icon bytes found by hash. A list is published only when it differs from
 * the current one, so collectors skip identical snapshots. Until initialize runs, notifications
 * and isLoaded hold only their empty and false starting values.
 */
package com.prinotra.app.data.notifications.feed

import android.content.Context
import com.prinotra.app.data.notifications.storage.FeedEnvelopeSummary
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.NotificationRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce

object NotificationFeed {
    /**
     * Volatile lets the unlocked first check in initialize see a true written by another thread
     * without taking the lock.
     */
    @Volatile
    private var initialized = false
    private val initLock = Any()
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Icon bytes keyed by hash, filled only by resolveFeedPreviewResources; entries are never
     * removed, so a hash found once is not queried again.
     */
    private val appIconContentByHash = mutableMapOf<String, ByteArray>()

    private val _notifications = MutableStateFlow<List<NotificationRecord>>(emptyList())
    val notifications = _notifications.asStateFlow()

    private val _isLoaded = MutableStateFlow(false)
    val isLoaded = _isLoaded.asStateFlow()

    fun initialize(context: Context) {
        if (initialized) return
        synchronized(initLock) {
            // The second check inside the lock stops two threads that both passed the first check
            // from launching two collectors.
            if (initialized) return
            val appContext = context.applicationContext
            val dao = NotiCleanDatabase.getInstance(appContext).notificationDao()
            appScope.launch {
                combine(
                    dao.observeFeedList(),
                    dao.observeFeedEnvelopeSummaries(),
                    dao.observeResourceCount()
                ) { baseItems, envelopeSummaries, _ ->
                    mergeEnvelopeSummaries(baseItems, envelopeSummaries)
                }.debounce(250).collect { items ->
                    val displayItems = resolveFeedPreviewResources(dao, items)
                    if (!isSameFeedSnapshot(_notifications.value, displayItems)) {
                        _notifications.value = displayItems
                    }
                    // Set after every debounced emission, even an empty or unchanged one, so it
                    // marks that the database has answered at least once.
                    _isLoaded.value = true
                }
            }
            // Set once launch returns, not after the first emission, so isLoaded can stay false
            // for a while after initialize.
            initialized = true
        }
    }

    private fun mergeEnvelopeSummaries(
        baseItems: List<NotificationRecord>,
        envelopeSummaries: List<FeedEnvelopeSummary>
    ): List<NotificationRecord> {
        if (envelopeSummaries.isEmpty()) return baseItems
        // If two summaries share a notificationId, associateBy keeps the last one.
        val summaryMap = envelopeSummaries.associateBy { it.notificationId }
        return baseItems.map { item ->
            val summary = summaryMap[item.id] ?: return@map item
            item.copy(
                networkId = summary.networkId,
                envelopeKey = summary.envelopeKey,
                inboundState = summary.inboundState,
                outboundState = summary.outboundState,
                attemptCount = summary.attemptCount,
                nextRetryAt = summary.nextRetryAt,
                inFlightUntil = summary.inFlightUntil,
                lastAttemptAt = summary.lastAttemptAt,
                outboundLastFallbackTier = summary.outboundLastFallbackTier,
                envelopePriority = summary.envelopePriority,
                error = summary.error
            )
        }
    }

    private suspend fun resolveFeedPreviewResources(
        dao: NotificationDao,
        items: List<NotificationRecord>
    ): List<NotificationRecord> {
        if (items.isEmpty()) return items
        val missingHashes = items
            .filter { it.appIcon == null }
            .mapNotNull { it.appIconHash?.takeIf(String::isNotBlank) }
            .distinct()
            .filterNot(appIconContentByHash::containsKey)

        // A hash with no stored resource is not cached, so it is looked up again on the next
        // emission.
        missingHashes.forEach { hash ->
            val content = dao.getResourceByHash(hash)?.content ?: return@forEach
            appIconContentByHash[hash] = content
        }

        return items.map { item ->
            if (item.appIcon != null) return@map item
            val hash = item.appIconHash?.takeIf(String::isNotBlank) ?: return@map item
            // If the lookup failed, the map returns null and appIcon stays null.
            item.copy(appIcon = appIconContentByHash[hash])
        }
    }

    private fun NotificationRecord.reusableForFeedList(other: NotificationRecord): Boolean {
        if (id != other.id) return false
        // An item with an icon and one without are never reusable for each other.
        if ((appIcon == null) != (other.appIcon == null)) return false
        // Icon bytes are compared by content, so two distinct arrays holding the same bytes count
        // as equal.
        if (appIcon?.contentEquals(other.appIcon ?: return false) == false) return false
        // Byte array fields are left out of the data-class comparison, which would compare them by reference
        return copy(appIcon = null, largeIcon = null, bigPicture = null) ==
            other.copy(appIcon = null, largeIcon = null, bigPicture = null)
    }

    private fun isSameFeedSnapshot(
        previous: List<NotificationRecord>,
        next: List<NotificationRecord>
    ): Boolean {
        // Lists are compared position by position, so the same items in a new order count as a
        // change and are published.
        if (previous.size != next.size) return false
        for (index in previous.indices) {
            if (!previous[index].reusableForFeedList(next[index])) return false
        }
        return true
    }
}
