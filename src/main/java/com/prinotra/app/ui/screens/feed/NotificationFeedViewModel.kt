package com.prinotra.app.ui.screens.feed

import android.app.PendingIntent
import androidx.lifecycle.ViewModel
import com.prinotra.app.background.listeners.notificationfeed.NotificationActionRegistry
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Scroll fields are plain vars, not flows, so changing them never triggers recomposition.
 */
class NotificationFeedViewModel
    @Inject
    constructor() : ViewModel() {
        var scrollIndex: Int = 0
        var scrollOffset: Int = 0

        /** Whether the notification list is currently being scrolled. */
        private val _isListScrolling = MutableStateFlow(false)
        val isListScrolling: StateFlow<Boolean> = _isListScrolling.asStateFlow()

        fun updateScrollPosition(
            index: Int,
            offset: Int,
        ) {
            // Only stores the values, with no range checks, so negative or out-of-range positions
            // are kept as given.
            scrollIndex = index
            scrollOffset = offset
        }

        fun updateScrollInProgress(scrolling: Boolean) {
            _isListScrolling.value = scrolling
        }

        // Both fields return to zero, the same state as a new instance.
        fun resetScrollPosition() {
            scrollIndex = 0
            scrollOffset = 0
        }

        // ─── Notification action buttons ─────────────────────────────────────────────

        private val _actionFeedback = MutableSharedFlow<String>(extraBufferCapacity = 1)
        val actionFeedback: SharedFlow<String> = _actionFeedback.asSharedFlow()

        /** Live set of active action keys. */
        val activeActionKeys: StateFlow<Set<String>> = NotificationActionRegistry.activeKeysFlow

        /**
         * Execute a notification action button.
         *
         * - Retrieves the [PendingIntent] from [NotificationActionRegistry]
         * - If found, calls [pendingIntent.send()][PendingIntent.send]
         * - If missing, emits "Action no longer available" feedback
         */
        fun executeAction(
            sbnKey: String,
            actionLabel: String,
        ) {
            val pendingIntent = NotificationActionRegistry.get(sbnKey, actionLabel)
            // A missing intent means the registry entry is stale, so the whole key is dropped
            // before the feedback is emitted.
            if (pendingIntent == null) {
                NotificationActionRegistry.remove(sbnKey)
                // One message waits while the feed shows another; tryEmit drops any further one
                // rather than suspend.
                _actionFeedback.tryEmit("Action no longer available")
                return
            }
            // A cancelled intent is handled like a missing one, with its key removed so the button
            // disappears from activeActionKeys.
            try {
                pendingIntent.send()
            } catch (e: PendingIntent.CanceledException) {
                NotificationActionRegistry.remove(sbnKey)
                _actionFeedback.tryEmit("Action expired")
            }
        }
    }
