/*
 * Listens to notifications that other apps post and remove on this device, turns each one into a
 * notification event, and passes it to the ingestion service, which decides how the original
 * should be handled. When the returned handling is DISMISS or REPOST, the source notification is
 * cancelled; for REPOST, its content is also posted again under this app. onCreate must run before
 * the callbacks, because it builds the providers they read, schedules the cleanup workers, starts
 * the exchange loop and puts the service in the foreground. Each callback does quick filtering on
 * the calling thread and then moves database and ingestion work into a coroutine on the IO
 * dispatcher. Every finished path signals the exchange loop.
 */
package com.prinotra.app.background.listeners.notificationfeed

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import com.prinotra.app.R
import com.prinotra.app.background.notifications.NotificationChannelManager
import com.prinotra.app.background.notifications.repost.RepostContentMatcher
import com.prinotra.app.background.notifications.repost.RepostNotificationFactory
import com.prinotra.app.background.notifications.status.StatusNotificationManager
import com.prinotra.app.background.workers.exchange.ExchangeLoopScheduler
import com.prinotra.app.background.workers.retention.EnvelopeCleanupScheduler
import com.prinotra.app.background.workers.retention.NotificationRetentionScheduler
import com.prinotra.app.background.workers.retention.NotificationVersionCleanupScheduler
import com.prinotra.app.background.workers.retention.ResourceCleanupScheduler
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.capture.toNotificationEvent
import com.prinotra.app.data.notifications.ingest.NotificationIngestionService
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.shared.legacyPriority
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LocalePreferenceProvider
import com.prinotra.app.preferences.RepostNotificationPriority
import com.prinotra.app.preferences.ThisDeviceNotificationBehavior
import com.prinotra.app.theme.ThemeManager
import com.prinotra.app.ui.screens.feed.NotificationOriginStripeColors
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This device's notification interceptor (NotificationListenerService).
 *
 * Intercepts notifications from other apps on this device:
 *  - dismisses / reposts the original per the applied behavior
 *  - captures the event for the local feed and the exchange loop
 */
class NotificationFeedService : NotificationListenerService() {

    /**
     * These are assigned in onCreate, so a callback that runs before onCreate would throw
     * UninitializedPropertyAccessException on first use.
     */
    private lateinit var deviceIdProvider: DeviceIdProvider
    private lateinit var networkCredentialsRepository: NetworkCredentialsRepository
    private lateinit var notificationIngestionService: NotificationIngestionService
    private lateinit var behaviorPreferenceProvider: BehaviorPreferenceProvider
    /**
     * Work launched here runs on the IO dispatcher. Coroutines from separate callbacks can run at
     * the same time, so a post and a removal for the same key may interleave.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)
    /**
     * Last wall-clock time ([System.currentTimeMillis]) each notification key was handled by
     * [onNotificationPosted].
     */
    private val lastProcessedAtByKey = ConcurrentHashMap<String, Long>()

    /**
     * The order of steps matters. The providers must exist before any callback, and channels must
     * exist before the foreground notification is posted to one of them.
     */
    override fun onCreate() {
        super.onCreate()
        deviceIdProvider = DeviceIdProvider(applicationContext)
        networkCredentialsRepository = NetworkCredentialsRepository(applicationContext)
        notificationIngestionService = NotificationIngestionService(applicationContext)
        behaviorPreferenceProvider = BehaviorPreferenceProvider(applicationContext)
        // Schedule the retention and cleanup sweeps.
        NotificationRetentionScheduler.schedule(applicationContext)
        NotificationVersionCleanupScheduler.schedule(applicationContext)
        ResourceCleanupScheduler.schedule(applicationContext)
        EnvelopeCleanupScheduler.schedule(applicationContext)
        // Keep the exchange loop running while this service is alive.
        ExchangeLoopScheduler.start(applicationContext)
        val languageRepository = LanguageRepository(applicationContext)
        val languageCode = LocalePreferenceProvider(applicationContext).getSelectedLocaleCode()
        // Returns the served text unless it is blank. For example, a blank served string for the
        // foreground body falls back to "Listening for notifications".
        val resolveGuiText: (String, String) -> String = { stringId, fallback ->
            val servedText = languageRepository.resolveGuiText(stringId, languageCode)
            if (servedText.isNotBlank()) servedText.toString() else fallback
        }
        // Channel creation happens before startForeground because on API 26 and later a
        // notification posted to a channel that does not exist is not shown.
        NotificationChannelManager.createNotificationChannels(this, resolveGuiText)
        val foregroundNotification = createForegroundNotification(resolveGuiText)
        // From API 34 a foreground service type is passed explicitly. Older releases use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                FOREGROUND_NOTIFICATION_ID,
                foregroundNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification)
        }
        // Runs once the service is in the foreground, so the state notification reflects the
        // listener being active.
        StatusNotificationManager.forceRefreshStateNotification(applicationContext)
    }

    /**
     * Builds the ongoing, low-priority notification that keeps this listener in the foreground.
     * Its title and body are localized through resolveGuiText, with English fallbacks.
     */
    private fun createForegroundNotification(resolveGuiText: (String, String) -> String): Notification {
        return NotificationCompat.Builder(this, "noti_clean_foreground")
            .setContentTitle(resolveGuiText("app.status.notification.foreground.title", "Noti-Clean"))
            .setContentText(
                resolveGuiText("app.status.notification.foreground.body", "Listening for notifications"),
            )
            .setSmallIcon(R.drawable.ic_app_logo)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Reposts created by this service are posted under this app's package. Without this check
        // they would come back through this callback and be captured and reposted again.
        if (sbn.packageName == packageName) {
            Log.d(TAG_LISTENER, "SKIP own package: ${sbn.packageName}")
            return
        }
        // This check sits before the dedup step, so ongoing notifications never record a timestamp
        // in lastProcessedAtByKey.
        if (sbn.isOngoing) {
            // Ongoing notifications are never captured.
            Log.d(TAG_LISTENER, "SKIP ongoing notification early: ${sbn.packageName} key=${sbn.key}")
            return
        }

        // Drops burst-duplicate deliveries of the same notification key within POSTED_DEDUP_WINDOW_MS.
        val nowMs = System.currentTimeMillis()
        // put stores the new time and returns the old one in a single call. The timestamp is
        // updated even when the delivery is then skipped. For example, deliveries at 0, 600 and
        // 1300 ms: 600 is skipped (600 < 1000), and 1300 is compared with 600, giving 700, so it
        // is skipped too.
        val previousProcessedAtMs = lastProcessedAtByKey.put(sbn.key, nowMs)
        if (previousProcessedAtMs != null && nowMs - previousProcessedAtMs < POSTED_DEDUP_WINDOW_MS) {
            Log.d(TAG_LISTENER, "SKIP duplicate delivery (${nowMs - previousProcessedAtMs}ms): ${sbn.key}")
            return
        }

        val notification = sbn.notification
        // Used here only for the log line. repostNotificationOnBehalf computes it again for its
        // last-resort priority.
        val effectivePriority = sbn.legacyPriority(this)
        val flags = notification.flags
        // True when FLAG_ONLY_ALERT_ONCE is clear. Like styleName and groupKey, it only feeds the
        // log line below.
        val alerts = (flags and Notification.FLAG_ONLY_ALERT_ONCE) == 0
        val groupKey = notification.group
        val style = notification.extras.getString(Notification.EXTRA_TEMPLATE)
        // Keeps the text after the last dot and drops a trailing "Style". For example,
        // "android.app.Notification$BigTextStyle" becomes "Notification$BigText".
        val styleName = style?.substringAfterLast('.')?.removeSuffix("Style")
        val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "(no title)"
        Log.d(
            TAG_LISTENER,
            "Notification intercepted: pkg=${sbn.packageName} key=${sbn.key} title=$title " +
                "priority=$effectivePriority ongoing=false alerting=$alerts " +
                "style=$styleName group=$groupKey flags=${Integer.toBinaryString(flags)}",
        )

        // Capture the original notification's actions now, while we still have a live reference
        // to its PendingIntents, so a repost on this device can reuse them.
        val originalActions = notification.actions
            ?.mapNotNull { action -> action.title?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let { it to action.actionIntent } }
            ?: emptyList()
        // Actions whose trimmed title is blank are left out of the registry. The entries for this
        // key are removed in onNotificationRemoved.
        NotificationActionRegistry.put(sbn.key, originalActions)

        // Read before the coroutine starts. Group summaries are still ingested and may be
        // cancelled, but the check at the REPOST branch keeps them from being reposted.
        val isGroupSummary = (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0

        serviceScope.launch {
            val deviceId = deviceIdProvider.getOrCreateDeviceId()
            val networkId = networkCredentialsRepository.load()?.networkId
            // Shadows the outer android Notification. From here on, notification means the
            // captured event.
            val notification = sbn.toNotificationEvent(
                context = applicationContext,
                deviceId = deviceId,
            )
            // Look up the previous record for this key before ingestion, to detect identical
            // reposts below.
            val dao = NotiCleanDatabase.getInstance(applicationContext).notificationDao()
            // Must be read before ingest. Reading it afterwards would return the record just
            // ingested, so every repost would look identical to itself and be skipped.
            val previousNotification = dao.getLatestByKeyForDeviceResolved(notification.key, deviceId)
            val ingestionResult = notificationIngestionService.ingest(
                event = notification,
                networkId = networkId,
            )
            // Both DISMISS and REPOST remove the source notification. Any other handling leaves it
            // in place.
            val appliedBehavior = ingestionResult.appliedBehavior
            if (
                appliedBehavior.handling == SpecificNotificationHandling.DISMISS ||
                appliedBehavior.handling == SpecificNotificationHandling.REPOST
            ) {
                cancelNotification(sbn.key)
            }
            // Everything except a non-summary REPOST stops here, after signalling the exchange
            // loop that a capture was stored.
            if (appliedBehavior.handling != SpecificNotificationHandling.REPOST || isGroupSummary) {
                ExchangeLoopScheduler.signalNewNotificationCaptured()
                return@launch
            }

            // A key with no earlier record is always reposted. The source has already been
            // cancelled above, so an identical repost is skipped and only the repost already shown
            // remains.
            val isFirstTimeSeenKey = previousNotification == null
            if (
                !isFirstTimeSeenKey &&
                RepostContentMatcher.hasSameRepostContent(previousNotification, notification)
            ) {
                Log.d(TAG_LISTENER, "SKIP identical repost: ${notification.key}")
                ExchangeLoopScheduler.signalNewNotificationCaptured()
                return@launch
            }
            // Inherit the app icon and big picture from the stored version only when the current
            // capture did not provide a replacement.
            val ingestedNotification = dao.getLatestByKeyForDeviceResolved(
                notificationKey = notification.key,
                deviceId = deviceId,
            )
            // The elvis order lets a non-null stored appIcon or bigPicture win. The capture's own
            // values are used only where the stored ones are null. With no stored record, the
            // capture is posted as is.
            val notificationToPost = if (ingestedNotification == null) {
                notification
            } else {
                notification.copy(
                    appIcon = ingestedNotification.appIcon ?: notification.appIcon,
                    bigPicture = ingestedNotification.bigPicture ?: notification.bigPicture,
                )
            }
            // The priority resolved by ingestion is passed on, and a null value lets
            // repostNotificationOnBehalf fall back to its own precedence.
            repostNotificationOnBehalf(sbn, notificationToPost, appliedBehavior.repostPriority)
            ExchangeLoopScheduler.signalNewNotificationCaptured()
        }
    }

    /**
     * Records a removal for notifications that were already captured. Nothing is recorded for
     * unknown keys or for keys already marked removed.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) {
            Log.d(TAG_LISTENER, "SKIP own package remove: ${sbn.packageName}")
            return
        }

        // always remove cached original notification actions when the notification disappears,
        // regardless of this device's behavior preference.
        NotificationActionRegistry.remove(sbn.key)

        // Do nothing for removals in Dismiss mode.
        if (behaviorPreferenceProvider.thisDeviceBehavior == ThisDeviceNotificationBehavior.DISMISS) {
            Log.d(TAG_LISTENER, "SKIP remove handling in Dismiss mode: ${sbn.key}")
            return
        }

        val removedTitle = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "(no title)"
        Log.d(
            TAG_LISTENER,
            "Notification removed: pkg=${sbn.packageName} key=${sbn.key} title=$removedTitle",
        )

        // capture the removal event into our DB
        val removedAtMs = System.currentTimeMillis()
        serviceScope.launch {
            val deviceId = deviceIdProvider.getOrCreateDeviceId()
            val networkId = networkCredentialsRepository.load()?.networkId
            val dao = NotiCleanDatabase.getInstance(applicationContext).notificationDao()
            // The elvis return means a key that was never stored produces no event.
            val existingEntity = dao.getLatestByKeyForDeviceResolved(
                notificationKey = sbn.key,
                deviceId = deviceId,
            ) ?: return@launch

            // Already recorded a removal for this notification, no need to emit again.
            if (existingEntity.removedAt != null) return@launch

            // Rebuilds the stored record with capturedAt and removedAt both set to the removal
            // time. The two unnamed nulls fill, by position, the two constructor parameters that
            // follow text. deviceId is this device's id, not the stored one.
            val removalEvent = NotificationEvent(
                key = existingEntity.notificationKey,
                packageName = existingEntity.packageName,
                title = existingEntity.title,
                text = existingEntity.text,
                null,
                null,
                ongoing = false,
                postedAt = existingEntity.postedAt,
                capturedAt = removedAtMs,
                removedAt = removedAtMs,
                groupKey = existingEntity.groupKey,
                actions = existingEntity.actions,
                appIcon = existingEntity.appIcon,
                appIconHash = existingEntity.appIconHash,
                notificationColor = existingEntity.notificationColor,
                largeIcon = existingEntity.largeIcon,
                largeIconHash = existingEntity.largeIconHash,
                bigPicture = existingEntity.bigPicture,
                bigPictureHash = existingEntity.bigPictureHash,
                notificationStyle = existingEntity.notificationStyle,
                channelId = existingEntity.channelId,
                links = existingEntity.links,
                deviceId = deviceId,
                isGroup = existingEntity.isGroup,
                keepUntilManual = existingEntity.keepUntilManual,
            )

            // The result is not used. The removal is stored and then announced to the exchange
            // loop and the status notification.
            notificationIngestionService.ingest(
                event = removalEvent,
                networkId = networkId,
            )
            ExchangeLoopScheduler.signalNewNotificationCaptured()
            StatusNotificationManager.refreshStateNotification(applicationContext)
        }
    }

    /**
     * Posts a copy of the event under this app, keyed by repostTagFor and the source id, after
     * clearing older reposts of the same source and the source group's summary.
     */
    private fun repostNotificationOnBehalf(
        sbn: StatusBarNotification,
        notification: NotificationEvent,
        /**
         * The repost priority already resolved by [NotificationIngestionService.ingest], or null if
         * none applied. Non-null takes precedence over
         * [BehaviorPreferenceProvider.thisDeviceRepostPriority] (the "This device" setting).
         */
        resolvedPriority: RepostNotificationPriority?,
    ) {
        // title and text become empty strings rather than null when the event has none.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = notification.title.orEmpty()
        val text = notification.text.orEmpty()
        // Precedence: rule/auto-repost priority (resolvedPriority) → "This device" setting (repostPriority)
        //             → explicit notification priority level.
        val repostPriority = resolvedPriority
            ?: behaviorPreferenceProvider.thisDeviceRepostPriority
            ?: repostPriorityFromNotificationPriority(sbn.legacyPriority(this))
        // Taken from the live source rather than the registry, so actions with blank titles are
        // kept here with an empty title.
        val actions = sbn.notification.actions
            ?.map { action ->
                val actionTitle = action.title?.toString()?.trim().orEmpty()
                actionTitle to action.actionIntent
            }
            ?: emptyList()
        // The stripe colour depends on whether the event's device id matches this device's id, and
        // on the theme that is current at post time.
        val originColor = NotificationOriginStripeColors.accentArgb(
            DeviceOrigin.resolve(notification.deviceId, deviceIdProvider.getOrCreateDeviceId()),
            ThemeManager.currentTheme,
        )
        // The channel and the compat priority are both derived from the same repostPriority, so
        // behaviour before and after API 26 stays consistent.
        val channelId = NotificationChannelManager.repostChannelIdFor(repostPriority)
        val builder = RepostNotificationFactory.build(
            context = this,
            channelId = channelId,
            priority = NotificationChannelManager.repostCompatPriorityFor(repostPriority),
            title = title,
            text = text,
            sbnKey = sbn.key,
            notification = notification,
            actions = actions,
            originTag = repostTagFor(sbn),
            originId = sbn.id,
            originColor = originColor,
        )

        // Cancel a previous repost from the same source under a different id,
        // but keep the replacement's slot.
        activeNotifications
            ?.filter { it.tag == repostTagFor(sbn) && it.id != sbn.id }
            ?.forEach { previous ->
                notificationManager.cancel(previous.tag, previous.id)
            }

        // When reposting a child notification, also cancel the source app's group-summary
        // entry for the same group so no extra summary notification stays behind.
        activeNotifications
            ?.filter { active ->
                active.packageName == sbn.packageName &&
                    active.uid == sbn.uid &&
                    active.groupKey == sbn.groupKey &&
                    (active.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0
            }
            ?.forEach { summary ->
                cancelNotification(summary.key)
            }

        // The tag and id are derived from the source. A later repost of the same source with the
        // same id replaces this one instead of stacking.
        notificationManager.notify(repostTagFor(sbn), sbn.id, builder)
        // Runs after notify, so the sync sees the repost that was just posted.
        StatusNotificationManager.syncVisibilityAfterRepostActivity(this)
    }

    /**
     * A null source tag becomes "<null>", and a trailing ":fromhx" is removed. For example,
     * package com.example.chat with uid 10123 and tag "chat:fromhx" gives
     * "repost:com.example.chat:10123:chat".
     */
    private fun repostTagFor(sbn: StatusBarNotification): String =
        // Include the source package and uid so repost notifications from different apps remain
        // isolated even if their notification ids collide.
        "repost:${sbn.packageName}:${sbn.uid}:${(sbn.tag ?: "<null>").removeSuffix(":fromhx")}"

    /**
     * Maps the NotificationCompat levels (MAX 2, HIGH 1, DEFAULT 0, LOW -1, MIN -2). A value of 1
     * gives HIGH, anything of 2 or more gives MAX, and -2 or any unmatched value falls to MIN.
     */
    private fun repostPriorityFromNotificationPriority(priority: Int): RepostNotificationPriority = when {
        priority >= NotificationCompat.PRIORITY_MAX -> RepostNotificationPriority.MAX
        priority == NotificationCompat.PRIORITY_HIGH -> RepostNotificationPriority.HIGH
        priority == NotificationCompat.PRIORITY_DEFAULT -> RepostNotificationPriority.DEFAULT
        priority == NotificationCompat.PRIORITY_LOW -> RepostNotificationPriority.LOW
        else -> RepostNotificationPriority.MIN
    }

    private companion object {
        private const val TAG_LISTENER = "NotiCleanNLS"
        /**
         * The system identifies notifications by tag and id. Reposts are tagged, so a repost whose
         * source id is also 1 does not replace this untagged foreground notification.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 1
        /**
         * A second delivery of the same key less than one second after the previous one is dropped
         * by onNotificationPosted.
         */
        private const val POSTED_DEDUP_WINDOW_MS = 1000L
    }
}
