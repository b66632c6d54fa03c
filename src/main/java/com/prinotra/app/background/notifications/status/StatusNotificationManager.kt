/*
 * Builds and posts the app's ongoing status notification from a freshly loaded AppState. Refresh
 * requests are throttled to one run per 3 seconds, with at most one deferred run queued. The
 * forced and post-repost entry points reset that throttle. Every path ends in
 * updateStateNotification. It reduces the stats, locale, broker state and visible reposts to a
 * string key, and reposts only when that key changes or the notification is not showing. The
 * throttle timestamp, the last key and the deferred job are shared across calls in volatile
 * fields.
 */
package com.prinotra.app.background.notifications.status

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.prinotra.app.MainActivity
import com.prinotra.app.R
import com.prinotra.app.background.notifications.NotificationChannelManager
import com.prinotra.app.background.state.app.AppState
import com.prinotra.app.background.state.app.AppStateProvider
import com.prinotra.app.data.exchange.shared.BrokerApiVersionHolder
import com.prinotra.app.data.exchange.shared.BrokerApiVersionState
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.network.RemoteServiceAvailabilityMessaging
import com.prinotra.app.preferences.LocalePreferenceProvider
import com.prinotra.app.ui.localization.StatsSummaryFormatting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object StatusNotificationManager {
    /**
     * Every entry point launches its work here, so state loading and posting run on the IO
     * dispatcher rather than on the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    @Volatile
    private var lastRefreshAt = 0L
    @Volatile
    private var lastStateKey: String? = null
    @Volatile
    private var pendingRefresh: Job? = null

    /**
     * Runs a refresh immediately unless the last one started less than 3 seconds ago; in that case
     * one catch-up refresh is queued instead.
     */
    fun refreshStateNotification(context: Context) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        val elapsed = now - lastRefreshAt
        // Throttle refreshes: within the window, schedule a single deferred refresh instead
        if (elapsed < 3_000L) {
            if (pendingRefresh?.isActive != true) {
                pendingRefresh = scope.launch {
                    // Waits out the rest of the window. For example, with the last refresh at
                    // 10,000 and this call at 11,200, elapsed is 1,200 and the delay is 1,800. The
                    // re-entry at 13,000 then sees elapsed 3,000 and passes the throttle.
                    delay(3_000L - elapsed)
                    refreshStateNotification(appContext)
                }
            }
            return
        }

        // The timestamp is stored before the async work starts, so calls arriving while state is
        // still loading are throttled too.
        lastRefreshAt = now
        // A direct refresh supersedes any queued one; otherwise the queued one would repeat the
        // same work later.
        pendingRefresh?.cancel()
        pendingRefresh = null
        scope.launch {
            val state = AppStateProvider.refreshState(appContext)
            updateStateNotification(appContext, state)
        }
    }

    /**
     * Clears both the throttle and the cached key, so the notification is reposted even when
     * nothing changed.
     */
    fun forceRefreshStateNotification(context: Context) {
        val appContext = context.applicationContext
        pendingRefresh?.cancel()
        pendingRefresh = null
        lastRefreshAt = 0L
        lastStateKey = null
        refreshStateNotification(appContext)
    }

    /**
     * Skips the throttle but keeps lastStateKey. It reposts only if the content or repost count
     * changed, or if the notification is missing.
     */
    fun syncVisibilityAfterRepostActivity(context: Context) {
        val appContext = context.applicationContext
        pendingRefresh?.cancel()
        pendingRefresh = null
        lastRefreshAt = 0L
        scope.launch {
            val state = AppStateProvider.refreshState(appContext)
            updateStateNotification(appContext, state)
        }
    }

    /**
     * Computes the content, then returns early when the key is unchanged and the notification is
     * still active. Otherwise it posts under id 1 (listener on) or id 2 (listener off).
     */
    internal fun updateStateNotification(
        context: Context,
        state: AppState
    ) {
        // Each period's count is the sum of local, other-device and notiClean stats. For example,
        // lastHour 2 + 0 + 1 gives 3.
        val totalCount = state.stats.localDevice.totalCount +
            state.stats.otherDevices.totalCount +
            state.stats.notiClean.totalCount
        val lastHourCount = state.stats.localDevice.lastHourCount +
            state.stats.otherDevices.lastHourCount +
            state.stats.notiClean.lastHourCount
        val lastDayCount = state.stats.localDevice.lastDayCount +
            state.stats.otherDevices.lastDayCount +
            state.stats.notiClean.lastDayCount
        val lastWeekCount = state.stats.localDevice.lastWeekCount +
            state.stats.otherDevices.lastWeekCount +
            state.stats.notiClean.lastWeekCount
        val selectedLocaleCode = LocalePreferenceProvider(context).getSelectedLocaleCode()
        val brokerState: BrokerApiVersionState = BrokerApiVersionHolder.state.value

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The number of visible repost notifications decides the presentation, and both values are
        // part of the key.
        val activeRepostCount = StatusNotificationVisibilityCoordinator.countActiveRepostNotifications(
            activeNotificationSnapshots(notificationManager)
        )
        val presentation = StatusNotificationVisibilityCoordinator.resolvePresentation(activeRepostCount)
        // Everything that affects the notification's content; unchanged key means no repost needed
        val stateKey = listOf(
            selectedLocaleCode,
            state.isListenerEnabled,
            brokerState.isSyncBlocked,
            brokerState.unavailabilityReason?.name.orEmpty(),
            totalCount,
            lastHourCount,
            lastDayCount,
            lastWeekCount,
            presentation.name,
            activeRepostCount,
        ).joinToString("|")

        // Both ids are posted without a tag, which is what isNotificationActive checks for.
        val notificationId = if (state.isListenerEnabled) 1 else 2
        // A notification the user or system removed is reposted even when the key matches.
        val shouldUpdate = !isNotificationActive(notificationManager, notificationId) || stateKey != lastStateKey
        val repository = LanguageRepository(context)
        // A blank translation falls back to the given English text.
        val getGuiText = { key: String, fallback: String ->
            repository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
        }

        // Channels are created on every call, including calls that post nothing.
        NotificationChannelManager.createNotificationChannels(context, getGuiText)
        if (!shouldUpdate) return

        // Stored before posting, so a concurrent update computing the same key will skip.
        lastStateKey = stateKey

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent slot.
        // FLAG_IMMUTABLE prevents the intent from being modified by the receiver.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val listenerLabel = resolveListenerLabel(state.isListenerEnabled, selectedLocaleCode, getGuiText)
        val labels = StatsSummaryFormatting.resolveLabels(getGuiText)
        val statsLine = StatsSummaryFormatting.formatStatsLine(
            labels = labels,
            lastHour = lastHourCount,
            lastDay = lastDayCount,
            lastWeek = lastWeekCount,
            total = totalCount
        )
        // The sync warning is built only when sync is blocked and a reason is known.
        val incompatibleBrokerDetail =
            if (brokerState.isSyncBlocked && brokerState.unavailabilityReason != null) {
                RemoteServiceAvailabilityMessaging.resolveBrokerDescription(
                    repository,
                    selectedLocaleCode,
                    brokerState.unavailabilityReason
                )
            } else {
                null
            }
        val minimizedText = getGuiText("app.status.notification.minimized_text", "Active")
        val notificationContent = StatusNotificationVisibilityCoordinator.buildContent(
            presentation = presentation,
            listenerLabel = listenerLabel,
            summaryText = statsLine,
            syncWarning = incompatibleBrokerDetail,
            minimizedFallbackText = minimizedText,
            isListenerEnabled = state.isListenerEnabled
        )

        // The channel follows the listener state, the same way notificationId does.
        val notificationChannelId = if (state.isListenerEnabled) {
            "noti_clean_foreground"
        } else {
            "noti_clean_status"
        }

        val categoryForLegacy = if (state.isListenerEnabled) {
            NotificationCompat.CATEGORY_SERVICE
        } else {
            NotificationCompat.CATEGORY_STATUS
        }
        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle(notificationContent.title)
        if (notificationContent.text.isNotBlank()) {
            notificationBuilder.setContentText(notificationContent.text)
        }

        val notification = notificationBuilder
            .setSmallIcon(R.drawable.ic_app_logo)
            .setWhen(0L)
            .setShowWhen(false)
            .setCategory(categoryForLegacy)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(notificationContent.priority)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(presentation == StatusNotificationPresentation.MINIMIZED)
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .build()

        notificationManager.notify(notificationId, notification)
        // Once the listener-on notification (id 1) is posted, the listener-off one (id 2) is
        // removed so both never show at once.
        if (state.isListenerEnabled) {
            notificationManager.cancel(2)
        }
    }

    /**
     * Each active notification becomes (tag, channel id, id). The channel id is null below API 26,
     * where notifications have no channels.
     */
    private fun activeNotificationSnapshots(
        notificationManager: NotificationManager
    ): List<Triple<String?, String?, Int>> {
        return notificationManager.activeNotifications.map { notification ->
            Triple(
                notification.tag,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification.notification.channelId
                } else {
                    null
                },
                notification.id
            )
        }
    }

    private fun isNotificationActive(
        notificationManager: NotificationManager,
        notificationId: Int
    ): Boolean {
        // Only untagged matches count, since this class posts with notify(id, notification).
        return notificationManager.activeNotifications.any { it.id == notificationId && it.tag == null }
    }

    /**
     * Picks the status label, falling back to the home screen's listener title when a non-English
     * locale returns the English fallback.
     */
    private fun resolveListenerLabel(
        isListenerEnabled: Boolean,
        selectedLocaleCode: String,
        getGuiText: (String, String) -> String
    ): String {
        val key = if (isListenerEnabled) {
            "app.status.notification.title.listener_on_label"
        } else {
            "app.status.notification.title.listener_off_label"
        }
        val fallback = if (isListenerEnabled) "Listener on" else "Listener off"
        val resolved = getGuiText(key, fallback)
        // Non-English locale without a translation: use the home screen's translated listener title
        if (!selectedLocaleCode.equals("en", ignoreCase = true) && resolved.equals(fallback, ignoreCase = true)) {
            return if (isListenerEnabled) {
                getGuiText("app.home.listener.enabled.title", "Interception enabled")
            } else {
                getGuiText("app.home.listener.disabled.title", "Listener disabled")
            }
        }
        return resolved
    }
}
