package com.prinotra.app.data.exchange.shared

import android.content.Context
import com.prinotra.shared.api.ApiAvailabilityReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch

/** Keeps first-seen timestamps in sync with broker version state. */
object BrokerApiUnsupportedGraceCoordinator {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start(context: Context) {
        val appContext = context.applicationContext
        val graceStore = BrokerApiUnsupportedGraceStore(appContext)

        // The collection runs on the IO dispatcher because the store reads and writes preferences;
        // calling start twice launches a second collector.
        scope.launch {
            // Only changes in blocked flag or reason pass through; a message-only change does not
            // rewrite the store.
            // The holder starts unblocked before any broker answer; that start is no connection,
            // so a sighting stored at an earlier launch is kept until a block is lifted.
            BrokerApiVersionHolder.state
                .dropWhile { !it.isSyncBlocked }
                .distinctUntilChanged { before, after ->
                    before.isSyncBlocked == after.isSyncBlocked &&
                        before.unavailabilityReason == after.unavailabilityReason
                }
                .collect { state ->
                    when {
                        // Version incompatibility keeps the earliest timestamp, so repeated
                        // mismatches never restart the grace period.
                        state.unavailabilityReason == ApiAvailabilityReason.VERSION_INCOMPATIBLE -> {
                            graceStore.recordFirstSeenIfAbsent(System.currentTimeMillis())
                        }
                        // Other blocking reasons leave the timestamp untouched; only a fully
                        // unblocked state after a block clears it.
                        !state.isSyncBlocked -> graceStore.clear()
                    }
                }
        }
    }
}
