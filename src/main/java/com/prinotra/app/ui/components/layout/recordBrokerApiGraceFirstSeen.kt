package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.prinotra.app.data.exchange.shared.BrokerApiUnsupportedGraceStore
import com.prinotra.app.data.exchange.shared.BrokerApiVersionState
import com.prinotra.shared.api.ApiAvailabilityReason

/**
 * Records grace window start when the broker API version is incompatible.
 */
internal suspend fun recordBrokerApiGraceFirstSeen(
    store: BrokerApiUnsupportedGraceStore,
    brokerVersionState: State<BrokerApiVersionState>,
    graceStoreRevision: MutableIntState,
) {
    // Any other reason, including none, leaves the store untouched.
    if (brokerVersionState.value.unavailabilityReason !=
            ApiAvailabilityReason.VERSION_INCOMPATIBLE
    ) {
        return
    }
    // Read before recording, since afterwards the value is always present and the check could not
    // tell a new record from an old one.
    val hasFirstSeen = store.firstSeenAtEpochMs != null
    store.recordFirstSeenIfAbsent(System.currentTimeMillis())
    // Bump the revision only when the first-seen time was newly recorded.
    if (!hasFirstSeen) {
        graceStoreRevision.intValue = graceStoreRevision.intValue + 1
    }
}
